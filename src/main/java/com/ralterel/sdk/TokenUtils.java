/*
 * Reports whether ralterel_token.txt holds a non-empty token; a missing file counts as no token.
 */
package com.ralterel.sdk;

import android.content.Context;

public abstract class TokenUtils {
    public static boolean hasSavedToken(Context context) {
        String token = FileStorage.readFile(context, "ralterel_token.txt");
        return token != null && !token.isEmpty();
    }
}
