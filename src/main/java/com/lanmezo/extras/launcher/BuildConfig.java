package com.lanmezo.extras.launcher;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.lanmezo.extras.launcher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2010000;
  public static final String VERSION_NAME = "2.1.0";
  public static final boolean DEBUG = false;

  public static final String GIT_SHA = "c428126";
  public static final String BUILD_DATE = "2019-06-28 15:06:58 UTC";
  public static final boolean VERSION_SNAPSHOT = false;
  public static final int VERSION_BUILD = 0;
  public static final int VERSION_MAJOR = 2;
  public static final int VERSION_MINOR = 1;
  public static final int VERSION_PATCH = 0;
}
