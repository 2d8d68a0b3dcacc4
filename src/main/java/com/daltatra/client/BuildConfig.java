package com.daltatra.client;

public final class BuildConfig {
  
  public static final String APPLICATION_ID = "com.daltatra.client.mobile.debug";
  
  public static final String BUILD_TYPE = "debug";
  
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  
  public static final String DEFAULT_SERVER = "http://10.0.2.2:8090";
  
  public static final String FLAVOR = "mobile";
  
  public static final int VERSION_CODE = 1;
  
  public static final String VERSION_NAME = "0.1.0";
  
}
