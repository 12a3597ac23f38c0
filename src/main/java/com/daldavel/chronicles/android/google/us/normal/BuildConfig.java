package com.daldavel.chronicles.android.google.us.normal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daldavel.chronicles.android.google.us.normal";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 519289;
  public static final String VERSION_NAME = "4.13.519289";
}
