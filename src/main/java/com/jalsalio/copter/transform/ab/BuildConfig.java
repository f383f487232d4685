package com.jalsalio.copter.transform.ab;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ab.tigames.tinyknight";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "yyb";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.1.0";
}
