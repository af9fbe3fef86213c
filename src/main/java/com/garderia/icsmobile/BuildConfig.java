package com.garderia.icsmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garderia.icsmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "icsOnline";
  public static final int VERSION_CODE = 1040205;
  public static final String VERSION_NAME = "1.4.2";
  public static final boolean isTestEnvironment = false;
  public static final String videoProtocol = "https";
  public static final String icsOnlineUrl = "https://portal.vendor.example";
  public static final int icsOnlineTimeout = 10000;
}
