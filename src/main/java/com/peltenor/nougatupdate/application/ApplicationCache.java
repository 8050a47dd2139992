/*
 * Keeps app-wide state in two places. A static in-memory map holds objects shared between screens
 * for the life of the process. Typed getters and setters over one private SharedPreferences file
 * hold values that must survive restarts. Each preference accessor looks up that file through the
 * application object on every call, so the application must already exist, and each setter writes
 * with apply. Key strings and the file name are inherited from ApplicationCacheKey.
 */
package com.peltenor.nougatupdate.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ApplicationCache extends ApplicationCacheKey {
    /**
     * Process memory only: entries vanish when the process dies, and callers treat a missing entry
     * as a reason to fetch again.
     */
    public final static Map<String, Object> sCache = new HashMap<>();

    /**
     * The Long is unboxed by putLong, so a null argument throws NullPointerException. apply
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void setWallpaperDownloadReference(Long downloadReference) {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putLong(WALLPAPER_DOWNLOAD_REF, downloadReference);
        editor.apply();
    }

    /**
     * Returns -1 when no reference was ever stored, so callers can tell an unset value from a real
     * download reference.
     */
    public static Long getWallpaperDownloadReference() {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getLong(WALLPAPER_DOWNLOAD_REF, -1);
    }

    public static void setLauncherDownloadReference(Long downloadReference) {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putLong(LAUNCHER_DOWNLOAD_REF, downloadReference);
        editor.apply();
    }

    /**
     * Uses the same -1 sentinel as the wallpaper reference, under a separate key.
     */
    public static Long getLauncherDownloadReference() {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getLong(LAUNCHER_DOWNLOAD_REF, -1);
    }

    public static void setDozeEnabled(boolean dozeState) {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putBoolean(DOZE_MODE_STATE, dozeState);
        editor.apply();
    }

    /**
     * Defaults to false when never set; the primitive result is boxed into a Boolean.
     */
    public static Boolean isDozeEnabled() {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(DOZE_MODE_STATE, false);
    }

    public static void setDozeScheduled(boolean scheduled) {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putBoolean(DOZE_SCHEDULE_STATE, scheduled);
        editor.apply();
    }

    public static Boolean isDozeScheduled() {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(DOZE_SCHEDULE_STATE, false);
    }

    /**
     * Both ints go into one editor, so a single apply writes hour and minute together.
     */
    public static void setScheduledTime(int hour, int minute) {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putInt(DOZE_SCHEDULED_HOUR, hour);
        editor.putInt(DOZE_SCHEDULED_MINUTE, minute);
        editor.apply();
    }

    /**
     * Example: stored values 22 and 30 give a Date for today at 22:30, with seconds taken from the
     * current time. A never-stored hour reads as -1 and yields null.
     */
    public static Date getScheduledTime() {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        int hour = sharedpreferences.getInt(DOZE_SCHEDULED_HOUR, -1);
        int minute = sharedpreferences.getInt(DOZE_SCHEDULED_MINUTE, -1);

        Date date = null;

        // An hour of -1 means no schedule was ever saved.
        if (hour >= 0) {
            date = new Date();
            date.setHours(hour);
            date.setMinutes(minute);
        }
        return date;
    }

    /**
     * This setter and the similar pairs below each store one boolean under its own key, and each
     * getter returns false until the value is first written.
     */
    public static void setWifiPreference(boolean isWifiPreference) {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putBoolean(WIFI_PREFERENCE, isWifiPreference);
        editor.apply();
    }

    public static Boolean getWifiPreference() {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(WIFI_PREFERENCE, false);
    }

    public static void setSyncPreference(boolean isSyncPreference) {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putBoolean(SYNC_PREFERENCE, isSyncPreference);
        editor.apply();
    }

    public static Boolean getSyncPreference() {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(SYNC_PREFERENCE, false);
    }

    public static void setScheduledTaskPreference(boolean isScheduledTaskPreference) {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putBoolean(SCHEDULED_TASK_PREFERENCE, isScheduledTaskPreference);
        editor.apply();
    }

    public static Boolean getScheduledTaskPreference() {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(SCHEDULED_TASK_PREFERENCE, false);
    }

    public static void setBrightnessPreference(boolean isBrightnessPreference) {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putBoolean(BRIGHTNESS_PREFERENCE, isBrightnessPreference);
        editor.apply();
    }

    public static Boolean getBrightnessPreference() {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(BRIGHTNESS_PREFERENCE, false);
    }

    public static void setBackgroundAppsPreference(boolean isBackgroundAppsPreference) {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putBoolean(BACKGROUND_APPS_PREFERENCE, isBackgroundAppsPreference);
        editor.apply();
    }

    public static Boolean getBackgroundAppsPreference() {
        SharedPreferences sharedpreferences = NougatApplication.getApplication().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(BACKGROUND_APPS_PREFERENCE, false);
    }

    /**
     * Replaces any earlier value stored under the same key.
     */
    public static void put(String key, Object value) {
        sCache.put(key, value);
    }

    /**
     * Returns null both for an absent key and for a stored null; WallPaperGridActivity treats null
     * as "not cached".
     */
    public static Object get(String key) {
        return sCache.get(key);
    }
}
