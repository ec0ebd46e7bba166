package com.ixrivik.appflometro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ixrivik.appflometro";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.1.3";
}
