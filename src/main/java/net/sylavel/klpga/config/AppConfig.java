/*
 * Static configuration for the app: start, test, error and feed endpoints, push message type and
 * action codes, timing values and preference keys, all read directly by other classes. The page
 * URLs are private and reached only through their getters, while the feed and server URLs are
 * public, non-final statics.
 */
package net.sylavel.klpga.config;

public class AppConfig {

    public static final int DOUBLE_CLICK_TO_EXIT_TIME = 2000;

    /**
     * Page bundled with the app under its assets folder, loaded through the WebView file URL
     * scheme.
     */
    private static final String START_ASSETS_URL = "file:///android_asset/www/index.html";
    private static final String START_TEST_URL = "http://app-site.example/mobile/home/index.do";
    private static final String START_URL = "https://app-site.example/mobile/home/index.do";
    private static final String ERROR_URL = "http://app-site.example/web/common/home/error.do";

    public static String SPLASH_FEED_URL = "https://push-service.example/app/api/v1/android_splash";

    public static String BANNER_FEED_URL = "https://golfapp.example/mobile/banners.do";

    public static String MINI_GCM_SERVER = "https://app-site.example/mobile/checkDevice.do";

    /**
     * Ends with the query key, so callers append a package name, such as the one from
     * getPackageNameGolfin, to get a store page.
     */
    public static String MARKET_URL = "https://play.google.com/store/apps/details?id=";

    public static String GCM_MESSAGE_TYPE_1 = "1";
    public static String GCM_MESSAGE_TYPE_2 = "2";
    public static String GCM_MESSAGE_TYPE_3 = "3";
    public static String GCM_MESSAGE_TYPE_4 = "4";
    public static String GCM_MESSAGE_TYPE_5 = "5";
    public static String GCM_MESSAGE_TYPE_6 = "6";
    public static String GCM_MESSAGE_TYPE_7 = "7";

    /**
     * Same codes as Message.ActionType: "T" for text, "U" for a link.
     */
    public static String GCM_ACTION_TEXT = "T";
    public static String GCM_ACTION_LINK = "U";

    public static String SENDER_ID = "YOUR_SENDER_ID";

    public static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String SPLASH_SCREEN = "splashscreen";
    public static final int SHORT_DELAY = 2000; // 2 seconds
    public static final int LONG_DELAY = 3500; // 3.5 seconds

    public static final String LOAD_URL_TIMEOUT_VALUE = "loadUrlTimeoutValue";
    public static final int LOAD_URL_TIME = 60000;


    /**
     * Never assigned here, so it starts at 0, which matches neither NOW_START_PAGE (1) nor
     * NOW_NOT_START_PAGE (2) until something sets it.
     */
    public static int MOVE_START_PAGE;
    public static int NOW_START_PAGE = 1;
    public static int NOW_NOT_START_PAGE = 2;

    public static String getAssetsStartUrl() {
        return START_ASSETS_URL;
    }

    public static String getStartTestUrl() {
        return START_TEST_URL;
    }

    public static String getStartUrl() {
        return START_URL;
    }

    public static String getErrorUrl() {
        return ERROR_URL;
    }


    private static final String PACKAGE_NAME_GOLFIN_PINEBEACH = "net.sylavel.golfin.pinebeach";

    /**
     * Maps "pine" to its package name and any other type to an empty string; a null type throws
     * NullPointerException from equals.
     */
    public static String getPackageNameGolfin(String type) {
        if (type.equals("pine")) {
            return PACKAGE_NAME_GOLFIN_PINEBEACH;
        } else {
            return "";
        }
    }


}
