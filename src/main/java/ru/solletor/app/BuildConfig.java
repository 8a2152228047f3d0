package ru.solletor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.solletor.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.2";

    public static final String SERVER_BASE = "https://diag.service.example";
    public static final String UPDATE_URL = "https://download.service.example/api/latest";
    public static final boolean HAS_UPDATER = true;
}
