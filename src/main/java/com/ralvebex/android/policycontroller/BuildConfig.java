package com.ralvebex.android.policycontroller;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dudesolutions.android.policycontroller";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "dsi";
    public static final int VERSION_CODE = 1103;
    public static final String VERSION_NAME = "1.0.103";
    public static final String BASE_DOMAIN = ".mdm.vendor.example";
    public static final boolean TRUST_ALL = false;
    public static final String MDM_SERVER_SUFFIX = "/mdmservice/";
}
