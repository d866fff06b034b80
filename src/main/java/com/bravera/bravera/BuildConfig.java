package com.bravera.bravera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravera.bravera";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1101032;
  public static final String VERSION_NAME = "11.1.3";
  public static final String RELEASE_ROOT_URL = "https://api.delivery-app.example/";
  public static final String RELEASE_TRACKING_URL = "https://trackapi.delivery-app.example/";
  public static final String VERSION_BUILD = "v11.1.3";
}
