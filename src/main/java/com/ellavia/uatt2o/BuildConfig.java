package com.ellavia.uatt2o;

/**
 * Compile-time build values.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ellavia.uatt2o";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "15.0.0";
    public static final int VERSION_CODE = 15;
    public static final boolean ENABLE_PLAY_INTEGRITY = false;
    public static final String FORCE_UPDATE_BASE_URL = "https://tnagrisnet.tn.gov.in/";
    public static final boolean ENABLE_PRODUCTION_SECURITY = true;
}
