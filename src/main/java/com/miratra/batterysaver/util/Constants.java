/*
 * Fixed identifiers shared across the app: pseudo-package names, dialog action and event codes,
 * intent extra keys, the sipper-list broadcast action, a date pattern, a duration and screen ids.
 */
package com.miratra.batterysaver.util;

public final class Constants {

    public static final String APP_PACKAGE = "com.miratra.batterysaver";

    public static final String PACKAGE_UNKNOWN = "unknown";
    /**
     * ScreenStateReceiver skips entries with this package or PACKAGE_MEDIA_SERVER when choosing
     * which app to warn about.
     */
    public static final String PACKAGE_OS_APP = "osapp";
    public static final String PACKAGE_MEDIA_SERVER = "mediaserver";

    public static final int ACTION_BATTERY_FULL = 1;
    public static final int ACTION_BATTERY_DRAIN = 2;

    public static final int EVENT_APP_LIST_UPDATED = 1;
    public static final int EVENT_BATTERY_LEVEL_CHANGED = 2;

    /**
     * ScreenStateReceiver fills the title, message, audio, action and sipper extras when it
     * launches DialogActivity.
     */
    public static final String EXTRA_DIALOG_TITLE = "com.miratra.batterysaver.dialogTitle";
    public static final String EXTRA_DIALOG_MESSAGE = "com.miratra.batterysaver.dialogMessage";
    public static final String EXTRA_DIALOG_AUDIO_RES_ID = "com.miratra.batterysaver.audioResId";
    public static final String EXTRA_DIALOG_ACTION = "com.miratra.batterysaver.dialogAction";
    public static final String EXTRA_SHOW_NEXT = "com.miratra.batterysaver.showNext";
    public static final String EXTRA_BATTERY_SIPPERS = "com.miratra.batterysaver.batterySippers";

    public static final String ACTION_UPDATE_BATTERY_SIPPER_LIST = "com.miratra.batterysaver.action.batterySipperListUpdated";

    /**
     * 24-hour clock with minute precision.
     */
    public static final String BATTERY_USAGE_DATETIME_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * 300,000 ms, or 5 minutes; Config multiplies it by the battery level to estimate the time
     * while charging.
     */
    public static final long BATTERY_DURATION = 300 * 1000;

    public static final int CONFIG_SCREEN_ID = 1;
    public static final int ABOUT_US_SCREEN_ID = 2;
    public static final int HELP_SCREEN_ID = 3;

}
