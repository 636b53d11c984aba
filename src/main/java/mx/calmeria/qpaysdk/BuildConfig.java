package mx.calmeria.qpaysdk;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String LIBRARY_PACKAGE_NAME = "mx.calmeria.qpaysdk";
    public static final String BUILD_TYPE = "debug";
}
