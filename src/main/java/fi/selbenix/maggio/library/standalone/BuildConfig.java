package fi.selbenix.maggio.library.standalone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "fi.selbenix.maggio.droidmondtemplate";
    public static final String BUILD_TYPE = "releaseArm";
    public static final String FLAVOR = "droidmondtemplate";
    public static final int VERSION_CODE = 299;
    public static final String VERSION_NAME = "1.0";
}
