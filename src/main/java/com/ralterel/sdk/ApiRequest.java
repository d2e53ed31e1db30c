package com.ralterel.sdk;

import java.util.HashMap;

public final class ApiRequest {

    public final String action;
    public final CookieContext info;
    public HashMap parameters;
    public HashMap<String, String> extras = null;

    /**
     * Leaves extras null.
     */
    public ApiRequest(String action, HashMap parameters, CookieContext info) {
        this.action = action;
        this.parameters = parameters;
        this.info = info;
    }

    /**
     * Leaves parameters and extras null.
     */
    public ApiRequest(String action, CookieContext info) {
        this.action = action;
        this.info = info;
    }

}
