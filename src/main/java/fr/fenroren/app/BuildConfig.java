package fr.fenroren.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "fr.fenroren.app";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "2.5.1";

  public static final int VERSION_CODE = 251;
}
