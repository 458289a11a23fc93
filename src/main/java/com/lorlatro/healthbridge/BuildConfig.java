package com.lorlatro.healthbridge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.homeos.beta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "0.8.42";
  public static final boolean IS_BETA = true;
}
