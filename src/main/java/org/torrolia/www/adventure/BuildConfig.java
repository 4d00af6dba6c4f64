package org.torrolia.www.adventure;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.torrolia.www.adventure";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1036;
  public static final String VERSION_NAME = "5.2";
}
