/*
 * Lazily creates the shared HttpRequester with double-checked locking on its volatile instance
 * field, so the constructor runs just once.
 */
package com.ralterel.sdk;

public abstract class RequesterProvider {

    public static HttpRequester getHttpRequester() {
        if (HttpRequester.instance == null) {
            synchronized (HttpRequester.class) {
                if (HttpRequester.instance == null) {
                    HttpRequester.instance = new HttpRequester();
                }
            }
        }
        return HttpRequester.instance;
    }

}
