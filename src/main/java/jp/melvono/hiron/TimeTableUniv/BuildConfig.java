package jp.melvono.hiron.TimeTableUniv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.melvono.hiron.TimeTableUniv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.8.2";
  public static final int VERSION_CODE = 282;
  // Fields from build type: release
  public static final boolean DEBUG_MODE = false;
}
