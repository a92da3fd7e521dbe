package jp.bralerex.poketoru;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.bralerex.poketoru";
  public static final String BUILD_TYPE = "master";
  public static final String FLAVOR = "universal";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "1.16.0";
  public static final boolean IS_DEBUG_FMOD = false;
}
