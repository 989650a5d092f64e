package com.garbevia.bestring.kds;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.garbevia.bestring.kds.test";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "qatest";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "0.1.0";
    public static final boolean TELEMETRY_VERBOSE = false;
}
