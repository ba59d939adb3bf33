package com.tordenix.ai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tordenix.ai";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.48";
  public static final int VERSION_CODE = 148;
  public static final String OAK = "YOUR_APP_KEY";
  public static final String UTSVersion = "41414545344439";
}
