package si.aldeto.glassassist;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "si.aldeto.glassassist";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 30;

  public static final String VERSION_NAME = "0.2.9";

  public static final boolean ALDETO_META_DEVELOPER_MODE = false;

  public static final boolean ALDETO_META_CREDENTIALS_CONFIGURED = true;

  public static final boolean ALDETO_PHONE_ONLY = false;
}
