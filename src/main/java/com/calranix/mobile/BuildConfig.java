package com.calranix.mobile;

public final class BuildConfig {
    public static final String API_ORIGIN = "https://app.portal.example";
    public static final String APPLICATION_ID = "com.calranix.mobile";
    public static final String APP_URL = "https://app.portal.example";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean PUSH_BUILT_IN = false;
    public static final int VERSION_CODE = 135;
    public static final String VERSION_NAME = "1.35";
}
