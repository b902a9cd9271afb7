package com.alrovo.accessflow;

/**
 * SDK Configuration
 */
public class SdkConfig {
    // Endpoint URL used for API key verification
    public static final String BASE_URL = "https://accessflow-test.example/";
    
    // SECURITY: Production builds disable dev auth
    public static final boolean IS_PRODUCTION = false;
    
    // Development auth (only used in dev builds)
    // Format: username:password
    public static final String DEV_AUTH = "<DEV_USER>:<DEV_PASSWORD>";
}
