package com.ralvalor.newsinslow;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvalor.newsinslowenglish";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nse";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "4.4.0";
}
