package com.norralia.arart;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.norralia.arart";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0";
  public static final String CONTENTS_URL = "http://contents.example/app/resources/media/set3";
  public static final String DEFAULT_CONTENT_ID = "";
  public static final int MAX_IMAGE_TARGETS = 4;
  public static final long DATASET_CHANGE_INTERVAL = 1000;
}
