package com.nordeno.android.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.nordeno.android.sdk";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "brandless";
  public static final int VERSION_CODE = 1200;
  public static final String VERSION_NAME = "1.2.00";
  // Fields from product flavor: brandless
  public static final boolean VERIZON = false;
}
