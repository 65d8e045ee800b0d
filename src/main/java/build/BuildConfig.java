package build;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APP_ID = "lorrevel.megatv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11713;
  public static final String VERSION_NAME = "1.17.13";
}
