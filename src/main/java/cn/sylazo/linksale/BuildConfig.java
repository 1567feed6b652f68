package cn.sylazo.linksale;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.sylazo.linksale";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 280;
  public static final String VERSION_NAME = "3.1.64";
}
