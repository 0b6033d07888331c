package com.brarofen.vr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brarofen.vr";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.10";
  public static final int VERSION_CODE = 24072410;
}
