package de.fenvizo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "de.fenvizo";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 11;

  public static final String VERSION_NAME = "1.5.0";
}
