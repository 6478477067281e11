package com.dravabex.shequ;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dravabex.shequ.v2";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "2.0.7";
    public static final String HOME_URL = "https://im.app.example/im";
    public static final String HOME_PATH = "/im";
    public static final String[] DEFAULT_ROUTES = {"https://im.app.example", "https://route1.example", "https://route2.example", "https://route3.example"};
    public static final String VERSION_CHECK_URL = "https://im.app.example/app_version.json";
    public static final String DEFAULT_DOWNLOAD_PATH = "/down";
    public static final String VERSION_CHECK_PATH = "/app_version.json";
    public static final boolean DEBUG = false;
}
