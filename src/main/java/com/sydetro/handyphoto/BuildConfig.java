package com.sydetro.handyphoto;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sydetro.handyphoto";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fatGooglePlayNBO";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "2.3.22";
  public static final String FLAVOR_abi = "fat";
  public static final String FLAVOR_market = "GooglePlayNBO";
}
