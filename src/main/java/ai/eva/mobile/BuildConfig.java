package ai.eva.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ai.eva.mobile";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2.0";
    public static final int VERSION_CODE = 12000;
}
