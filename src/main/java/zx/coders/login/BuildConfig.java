package zx.coders.login;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "zx.coders.login";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "12Z";
}
