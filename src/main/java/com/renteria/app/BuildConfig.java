package com.renteria.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.renteria.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.8.2";
  public static final int VERSION_CODE = 6;
}
