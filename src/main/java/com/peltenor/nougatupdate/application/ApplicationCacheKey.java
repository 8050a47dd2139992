/*
 * Holds the string keys used by ApplicationCache. One public key names the entry in the in-memory
 * map. The rest are package-private: the preference file name and the key for each stored value.
 * ApplicationCache reaches them by extending this class.
 */
package com.peltenor.nougatupdate.application;

public abstract class ApplicationCacheKey {
    //Cache
    public static final String WALLPAPER_KEY = "Wallpaper_Key";

    //Shared Preferences Keys
    final static String SHARED_PREF_NAME = "NougatCache";
    final static String WALLPAPER_DOWNLOAD_REF = "WallpaperDownloadRef";
    final static String LAUNCHER_DOWNLOAD_REF = "LauncherDownloadRef";

    final static String DOZE_MODE_STATE = "DozeModeState";
    final static String DOZE_SCHEDULE_STATE = "DozeScheduleState";
    /**
     * Hour and minute are stored as separate ints, and getScheduledTime treats a missing hour as
     * "no schedule".
     */
    final static String DOZE_SCHEDULED_HOUR = "DozeScheduleHour";
    final static String DOZE_SCHEDULED_MINUTE = "DozeScheduleMinute";

    final static String WIFI_PREFERENCE = "WifiPreference";
    final static String DATA_PREFERENCE = "DataPreference";
    final static String LOCATION_SERVICE_PREFERENCE = "LocationServicePreference";
    final static String SCHEDULED_TASK_PREFERENCE = "ScheduledTaskPreference";
    final static String BRIGHTNESS_PREFERENCE = "BrightnessPreference";
    final static String BACKGROUND_APPS_PREFERENCE = "BackgroundAppsPreference";
    final static String SYNC_PREFERENCE = "SyncPreference";
}
