/*
 * Value holder for one API call: the target URL, a cookie context, request parameters and optional
 * string extras.
 */
package com.ralterel.sdk;

import java.util.HashMap;

public final class ApiRequest {

    public final String url;
    public final CookieContext info;
    public HashMap parameters;
    public HashMap<String, String> extras = null;

    public ApiRequest(String url, HashMap parameters, CookieContext info) {
        this.url = url;
        this.parameters = parameters;
        this.info = info;
    }

    /**
     * This constructor leaves parameters null.
     */
    public ApiRequest(String url, CookieContext info) {
        this.url = url;
        this.info = info;
    }

}
