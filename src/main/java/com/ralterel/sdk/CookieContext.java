package com.ralterel.sdk;

import android.content.Context;

/**
 * The context whose files hold the ralterel_token cookie of a request.
 */
public final class CookieContext {
    public final Context context;

    public CookieContext(Context context) {
        this.context = context;
    }
}
