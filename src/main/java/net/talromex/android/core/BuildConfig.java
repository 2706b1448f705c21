package net.talromex.android.core;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.talromex.android.core";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3020500;
  public static final String VERSION_NAME = "3.2.5";
}
