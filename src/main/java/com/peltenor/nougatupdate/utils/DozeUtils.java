package com.peltenor.nougatupdate.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.application.NougatApplication;
import com.peltenor.nougatupdate.common.IntentExtras;
import com.peltenor.nougatupdate.models.BrightnessModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Static helpers that read and change device-wide settings (brightness, wifi, sync, scheduled
 * jobs) and schedule the daily doze alarm.
 */
public class DozeUtils {

    //Utility class is not meant to be instantiated.
    private DozeUtils() {

    }

    /**
     * Kills the background processes of all non-system applications excluding this application.
     *
     * @param context Context of the calling Activity
     * @return List of applications whose processes were killed
     */
    public static List<ApplicationInfo> killRestOfTheBackgroundService(Context context) {
        List<ApplicationInfo> pckList = context.getPackageManager().getInstalledApplications(0);
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ApplicationInfo> killedServices = new ArrayList<>();
        for (ApplicationInfo applicationInfo : pckList) {
            // FLAG_SYSTEM is bit 0, so the masked value is only 0 or 1. Only non-system apps other
            // than this one are killed. The returned list holds every app a kill was requested
            // for, whether or not it had processes running.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1 && !applicationInfo.packageName
                    .equals(context.getPackageName())) {
                killedServices.add(applicationInfo);
                activityManager.killBackgroundProcesses(applicationInfo.packageName);
            }
        }
        return killedServices;
    }

    /**
     * Get Brightness level and mode
     *
     * @return BrightnessModel object containing brightness level and brightness mode
     */
    public static BrightnessModel getBrightness() {
        Context context = NougatApplication.getApplication();
        ContentResolver cResolver = context.getContentResolver();
        // When a setting is absent, level 0 and automatic mode are returned. Restoring such a
        // model later writes those defaults back.
        int oldBrightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 0);
        int oldMode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

        BrightnessModel model = new BrightnessModel();
        model.setBrightnessLevel(oldBrightness);
        model.setBrightnessMode(oldMode);

        return model;
    }

    /**
     * Sets the brightness level and brightness mode
     *
     * @param brightnessModel BrightnessModel to set
     */
    public static void setBrightness(BrightnessModel brightnessModel) {
        Context context = NougatApplication.getApplication();
        ContentResolver cResolver = context.getContentResolver();
        // Writing Settings.System requires the WRITE_SETTINGS permission. Without it, putInt
        // throws a SecurityException.
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessModel.getBrightnessMode());
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightnessModel.getBrightnessLevel());
    }

    /**
     * Returns whether the wifi is currently enabled or not.
     *
     * @param context Activity Context that is calling the method.
     * @return true if wifi is enabled otherwise false.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * Enables or disables wifi depending upon the parameter passed.
     *
     * @param context Activity Context that is calling the method.
     * @param enabled Wifi should go enabled or disabled state.
     */
    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
    }

    /**
     * Returns whether the sync option is currently enabled or not.
     *
     * @return true if sync is enabled otherwise false.
     */
    public static boolean isSyncEnabled() {
        // This is the device-wide sync switch, covering all accounts and providers.
        return ContentResolver.getMasterSyncAutomatically();
    }

    /**
     * Enables or disables sync depending upon the parameter passed.
     *
     * @param enabled Sync should be enabled or disabled.
     */
    public static void setSyncEnabled(boolean enabled) {
        ContentResolver.setMasterSyncAutomatically(enabled);
    }

    /**
     * Get current scheduled tasks and save it in a list
     * @param context Context of the caller activity
     * @return List of tasks that are currently scheduled
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static List<JobInfo> getScheduledTasks(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // JobScheduler returns only jobs scheduled by this app. Other apps' jobs are never listed,
        // cancelled or rescheduled by these helpers.
        return jobScheduler.getAllPendingJobs();
    }

    /**
     * Disable all scheduled tasks
     *
     * @param context Context of the caller
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void disableScheduledTasks(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Save the list from getScheduledTasks before calling this. Cancelled jobs can only be
        // restored by passing that list to scheduleTasks.
        jobScheduler.cancelAll();
    }

    /**
     * Reschedule previously scheduled tasks
     * @param context Context of the caller
     * @param taskInfos List of previously scheduled tasks
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleTasks(Context context, List<JobInfo> taskInfos) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo taskInfo : taskInfos) {
            // schedule replaces any pending job with the same id. Rescheduling a saved list
            // therefore does not duplicate jobs that still exist.
            jobScheduler.schedule(taskInfo);
        }
    }

    /**
     * Returns whether the screen is currently on or not
     * @param context Context of the caller
     * @return true - if screen is on, false - if screen is off
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        // isInteractive exists only from API 20. Older devices fall back to isScreenOn.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                ? pm.isInteractive() : pm.isScreenOn();
    }

    /**
     * Schedules doze activation depending on time set by user
     *
     * @param context Context of the caller
     * @param activateOrDeactivate true to schedule a daily alarm, false to cancel it
     * @param hours Hour of day of the activation
     * @param minutes Minute of the activation
     */
    public static void scheduleDoze(Context context, boolean activateOrDeactivate, int hours, int minutes) {
        // The flag is stored before the alarm is set or cancelled, in both branches.
        ApplicationCache.setDozeScheduled(activateOrDeactivate);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(IntentExtras.SCHEDULED_DOZE_ACTIVATED);
        // The intent is built the same way in both branches, so alarmMgr.cancel matches the alarm
        // set earlier. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (activateOrDeactivate) {
            ApplicationCache.setScheduledTime(hours, minutes);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            // Seconds are zeroed, but milliseconds keep their current value. For example, a call
            // at 22:15 for 07:30 yields today's 07:30, which has passed, so the first alarm is
            // tomorrow at 07:30.
            calendar.set(Calendar.SECOND, 0);

            long executionTime = calendar.getTimeInMillis();
            long currentTime = System.currentTimeMillis();
            long finalTime = 0;
            long dayLength = AlarmManager.INTERVAL_DAY;
            // If the time has already passed today, start tomorrow
            if (executionTime < currentTime) {
                finalTime = executionTime + dayLength;
            } else {
                finalTime = executionTime;
            }
            // Repeating alarms are inexact from API 19. The fixed 24-hour interval also shifts the
            // wall-clock time by an hour across daylight-saving changes.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, finalTime, dayLength, alarmIntent);
        } else {
            alarmMgr.cancel(alarmIntent);
            alarmIntent.cancel();
        }
    }

}
