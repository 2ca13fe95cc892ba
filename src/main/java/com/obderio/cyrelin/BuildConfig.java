package com.obderio.cyrelin;

/**
 * Automatically generated file. DO NOT MODIFY
 * 
 * This class was generated - to have access to project
 * constants in library projects. The application specific settings are still in
 * BuildConfig and generated from the application module.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obderio.cyrelin";
  public static final String SDK_VERSION = "1.8.0";
  public static final String BASE_URL = "https://gateway.adsdk.example";
  public static final boolean ENABLE_HTTP_LOGGING = false;
  public static final String FLAVOR = "production";
  public static final String BUILD_TYPE = "release";
}
