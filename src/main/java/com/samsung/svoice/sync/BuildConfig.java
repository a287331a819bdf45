package com.samsung.svoice.sync;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean BUILD_AS_PROD = false;
  public static final int LOG_LEVEL = 5;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.samsung.svoice.sync";
  public static final String BUILD_CL = "12345";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1510221;
  public static final String VERSION_NAME = "2.0.151022.995845";
}
