package jp.co.jalbeto.evangelionextra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.jalbeto.evangelionextra";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 64;
  public static final String VERSION_NAME = "1.162";
}
