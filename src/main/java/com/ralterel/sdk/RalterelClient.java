package com.ralterel.sdk;

/**
 * The SDK's single client: it holds the TokenValidator, and the configuration once loaded.
 */
public final class RalterelClient {
    public static RalterelConfiguration configuration;
    private static RalterelClient instance;

    public final TokenValidator tokenValidator = new TokenValidator();

    private RalterelClient() {
    }

    public static synchronized RalterelClient getInstance() {
        if (instance == null)
            instance = new RalterelClient();
        return instance;
    }
}
