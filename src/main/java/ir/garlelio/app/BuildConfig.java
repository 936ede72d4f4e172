package ir.garlelio.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ir.garlelio.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.3.22";
  public static final int VERSION_CODE = 47;
  public static final long BUNDLED_WEB_VERSION_CODE = 196L;
  public static final boolean DEBUG = false;
  public static final boolean HAS_FIREBASE_CLIENT = true;
}
