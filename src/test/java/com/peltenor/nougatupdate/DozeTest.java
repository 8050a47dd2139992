/*
 * Drives the doze feature through its screens and through DozeService directly, then checks the
 * shadowed system state. Helpers find views by type, drain the main looper, open DozeActivity by
 * clicking MainActivity's button, set the write-settings app-op, and set or check brightness as a
 * level and mode pair. The first test walks through switching on, configuring, scheduling, the
 * alarm, the active notification and turn-off. The second checks per-setting preferences and
 * denial. The third feeds activity-recognition results to the service while advancing virtual
 * time. Preferences are read and written through ApplicationCache's static methods.
 */
package com.peltenor.nougatupdate;

import static android.Manifest.permission.*;
import static android.provider.Settings.System.*;
import static com.peltenor.nougatupdate.application.ApplicationCache.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;
import android.content.*;
import android.content.pm.*;
import android.net.wifi.WifiManager;
import android.os.*;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.*;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.peltenor.nougatupdate.activities.*;
import com.peltenor.nougatupdate.common.IntentExtras;
import com.peltenor.nougatupdate.services.DozeService;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

/** Jobs 6–10: the doze screen, its settings and schedule, DozeService and driving doze. */
@RunWith(RobolectricTestRunner.class)
public class DozeTest {
    /**
     * DAY and MIN are a day and a minute in milliseconds. The activity-type fields alias the
     * DetectedActivity constants to keep the detect calls short.
     */
    static final long DAY = 86400000, MIN = 60000;
    static final int IN_VEHICLE = DetectedActivity.IN_VEHICLE, WALKING = DetectedActivity.WALKING, STILL = DetectedActivity.STILL;
    /**
     * These are instance fields, so each test fetches its services from that test's Robolectric
     * application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver cr = app.getContentResolver();
    final WifiManager wifi = app.getSystemService(WifiManager.class);
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    final PowerManager power = app.getSystemService(PowerManager.class);

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of c,
     * or null. Children are visited in index order, so with several matches the earliest in tree
     * order wins. This is how the doze SwitchCompat is reached without an id.
     */
    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock. Delayed work stays
     * queued until minutes() advances time.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen through MainActivity's doze button rather than building DozeActivity
     * directly, so it starts with the intent the app builds itself. The final idle lets posted
     * work finish.
     */
    DozeActivity dozeScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_doze).performClick();
        DozeActivity a = Robolectric.buildActivity(DozeActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        return a;
    }

    /**
     * Sets the WRITE_SETTINGS app-op mode for this app's uid and package. The tests switch it
     * between MODE_ERRORED and MODE_ALLOWED to deny or allow changes to system settings.
     */
    void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Returns -1 for a key never written, so an unset value fails an equality check instead of
     * passing as 0.
     */
    int get(String key) {
        return Settings.System.getInt(cr, key, -1);
    }

    /**
     * Brightness is always set and checked as a level together with a mode, because the tests
     * expect doze to change and restore both.
     */
    void brightness(int level, int mode) {
        putInt(cr, SCREEN_BRIGHTNESS, level);
        putInt(cr, SCREEN_BRIGHTNESS_MODE, mode);
    }

    void assertBrightness(int level, int mode) {
        assertEquals(level, get(SCREEN_BRIGHTNESS));
        assertEquals(mode, get(SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void switchConfigureScheduleAlarmActivatesAndTurnOffRestores() throws Exception {
        // Sets up the state doze should change: wifi on, master sync on, automatic brightness 120,
        // a pending job with id 7, and a second installed package for the background-kill step.
        shadowOf(app).grantPermissions(CHANGE_WIFI_STATE, ACCESS_WIFI_STATE, WRITE_SYNC_SETTINGS, READ_SYNC_SETTINGS);
        brightness(120, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        wifi.setWifiEnabled(true);
        ContentResolver.setMasterSyncAutomatically(true);
        // Job 7 is checked later: no job may be pending while dozed, and id 7 must be pending
        // again after turn-off.
        jobs.schedule(new JobInfo.Builder(7, new ComponentName(app, DozeService.class)).setMinimumLatency(MIN).build());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = "com.other";
        shadowOf(app.getPackageManager()).installPackage(other);

        // With settings access denied at first, the brightness switch later has to go through the
        // system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        DozeActivity a = dozeScreen();
        SwitchCompat doze = find(a.getWindow().getDecorView(), SwitchCompat.class);
        // Doze starts off, with the configure button disabled and the ad container empty.
        assertFalse(doze.isChecked() || a.findViewById(R.id.btn_configure_doze).isEnabled());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.adView)).getChildCount());
        // Turning the switch on enables doze and starts DozeService. The recorded intent is turned
        // into a live service, so later commands reach this same instance. No foreground
        // notification may appear yet, because doze is only enabled, not active.
        doze.performClick();
        assertTrue(isDozeEnabled() && a.findViewById(R.id.btn_schedule_doze).isEnabled());
        ServiceController<DozeService> sc = Robolectric.buildService(DozeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        DozeService s = sc.get();
        assertNull(shadowOf(s).getLastForegroundNotification());

        // Configure pushes one fragment onto the back stack. Clicking all five switches turns on
        // every preference except brightness, which waits for settings access.
        a.findViewById(R.id.btn_configure_doze).performClick();
        idle();
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        for (int id : new int[]{R.id.wifi_switch, R.id.sync_switch, R.id.scheduled_task_switch, R.id.bg_apps_switch, R.id.brightness_switch})
            a.findViewById(id).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertFalse(getBrightnessPreference());
        // Only after the app-op is allowed and the settings screen returns RESULT_OK does the
        // brightness preference turn on.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(getWifiPreference() && getSyncPreference() && getScheduledTaskPreference() && getBackgroundAppsPreference() && getBrightnessPreference());

        // Back pops the configure fragment before the schedule screen is opened.
        a.onBackPressed();
        idle();
        a.findViewById(R.id.btn_schedule_doze).performClick();
        idle();
        // The receiver starts doze only in the scheduled minute of the real clock: keep clear of a
        // minute's ends.
        for (int sec; (sec = Calendar.getInstance().get(Calendar.SECOND)) < 1 || sec >= 50; ) Thread.sleep(100);
        // Switching the schedule on and saving with the time left as found closes the schedule
        // screen and sets a daily RTC_WAKEUP alarm.
        a.findViewById(R.id.schedule_doze_switch).performClick();
        a.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(DAY, alarm.interval);
        // The picked minute (now) has begun, so the first alarm is tomorrow at that minute.
        long now = System.currentTimeMillis();
        // For example, at 10:15:20 the trigger is 10:15:00 tomorrow, which is now + DAY − 20 s and
        // so lies between now + DAY − MIN and now + DAY. The next line checks that the minute
        // count matches today's minute.
        assertTrue(alarm.triggerAtTime > now + DAY - MIN && alarm.triggerAtTime <= now + DAY);
        assertEquals(now / MIN, (alarm.triggerAtTime - DAY) / MIN);
        assertTrue(isDozeScheduled());

        // Firing the alarm makes its receiver start DozeService with SCHEDULED_DOZE_ACTIVATED.
        // Robolectric only records started-service intents, so the intent is passed to the live
        // service by hand.
        alarms.fireAlarm(alarm);
        idle();
        Intent scheduled = shadowOf(app).getNextStartedService();
        assertTrue(scheduled.getBooleanExtra(IntentExtras.SCHEDULED_DOZE_ACTIVATED, false));
        s.onStartCommand(scheduled, 0, 2);

        // Active doze posts an ongoing foreground notification. Tapping it opens MainActivity with
        // GOTO_DOZE_SCREEN, which MainActivity forwards to DozeActivity.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_title_doze_active), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_text_doze_active), n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent content = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());
        assertTrue(content.getBooleanExtra(IntentExtras.GOTO_DOZE_SCREEN, false));
        // Every chosen setting is applied: brightness 0 in manual mode, wifi and sync off, no
        // pending jobs, and the other package's background processes killed.
        assertBrightness(0, SCREEN_BRIGHTNESS_MODE_MANUAL);
        assertFalse(wifi.isWifiEnabled() || ContentResolver.getMasterSyncAutomatically());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertEquals("com.other", shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());

        // The notification's first action carries the intent that ends doze. It stops the
        // foreground state and restores each saved setting, job 7 included.
        assertEquals(app.getString(R.string.notification_action_title), n.actions[0].title);
        s.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 3);
        assertTrue(shadowOf(s).isForegroundStopped());
        assertBrightness(120, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        assertTrue(wifi.isWifiEnabled() && ContentResolver.getMasterSyncAutomatically());
        assertEquals(7, jobs.getAllPendingJobs().get(0).getId());

        // Switching doze off clears both the enabled and scheduled flags, cancels the alarm and
        // stops the service.
        doze.performClick();
        assertFalse(isDozeEnabled() || isDozeScheduled() || a.findViewById(R.id.btn_schedule_doze).isEnabled());
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(DozeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The user sets a brightness after turn-off; the service's end leaves it alone.
        brightness(50, SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Destroying the service after turn-off must not restore brightness a second time.
        sc.destroy();
        assertBrightness(50, SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * With doze enabled and settings access denied, each switch stores only its own preference. A
     * denied permission or a cancelled settings screen unchecks that switch and leaves the others
     * as they were.
     */
    @Test
    public void settingsStoreOwnKeysAndDenialUnchecks() {
        setDozeEnabled(true);
        writeSettings(AppOpsManager.MODE_ERRORED);
        DozeActivity a = dozeScreen();
        a.findViewById(R.id.btn_configure_doze).performClick();
        idle();
        a.findViewById(R.id.bg_apps_switch).performClick();
        assertTrue(getBackgroundAppsPreference());
        assertFalse(getBrightnessPreference());

        SwitchCompat wifiSwitch = (SwitchCompat) a.findViewById(R.id.wifi_switch);
        wifiSwitch.performClick();
        // The wifi switch asks for both wifi permissions in one request. Answering -1
        // (PERMISSION_DENIED) for each unchecks it and clears the preference.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{CHANGE_WIFI_STATE, ACCESS_WIFI_STATE}, req.requestedPermissions);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{-1, -1});
        assertFalse(wifiSwitch.isChecked() || getWifiPreference());

        SwitchCompat bright = (SwitchCompat) a.findViewById(R.id.brightness_switch);
        bright.performClick();
        // Cancelling the settings screen leaves brightness off, and the background-apps preference
        // set earlier is untouched.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(bright.isChecked() || getBrightnessPreference());
        assertTrue(getBackgroundAppsPreference());
    }

    /**
     * Hands the service one detected activity with the given confidence. It is packed as an
     * ActivityRecognitionResult under the activity-recognition extra key and delivered as a start
     * command.
     */
    void detect(DozeService s, int type, int confidence) {
        Intent i = new Intent(app, DozeService.class);
        i.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        s.onStartCommand(i, 0, 9);
    }

    /**
     * Advances the main looper's virtual clock by m minutes and runs the delayed tasks that fall
     * due, so the end-of-drive delay passes without real waiting.
     */
    void minutes(long m) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(m * MIN));
    }

    @Test
    public void drivingDozesAndLeavingEndsItFiveMinutesLater() throws Exception {
        // Brightness is the only chosen setting, and the screen is off (not interactive).
        setDozeEnabled(true);
        setBrightnessPreference(true);
        brightness(120, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        shadowOf(power).setIsInteractive(false);
        ServiceController<DozeService> sc = Robolectric.buildService(DozeService.class).create().startCommand(0, 1);
        DozeService s = sc.get();
        // The service's GoogleApiClient is read by reflection and given up to ten seconds of real
        // time to stop connecting. The assertion requires it to end up neither connecting nor
        // connected, and recognition results are then fed in through detect.
        Field f = DozeService.class.getDeclaredField("mGoogleApiClient");
        f.setAccessible(true);
        GoogleApiClient client = (GoogleApiClient) f.get(s);
        for (long end = System.nanoTime() + 10_000_000_000L; client.isConnecting() && System.nanoTime() < end; idle())
            Thread.sleep(20);
        assertFalse(client.isConnecting() || client.isConnected());

        // Leaving a vehicle never entered does not end a scheduled doze.
        s.onStartCommand(new Intent().putExtra(IntentExtras.SCHEDULED_DOZE_ACTIVATED, true), 0, 2);
        // Walking for five minutes leaves brightness at 0, so the scheduled doze survives it. The
        // "turn_off" extra then restores 120 in automatic mode.
        detect(s, WALKING, 90);
        minutes(5);
        assertBrightness(0, SCREEN_BRIGHTNESS_MODE_MANUAL);
        s.onStartCommand(new Intent().putExtra("turn_off", true), 0, 3);
        assertBrightness(120, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

        // A vehicle result at confidence 80 with the screen off starts doze at once, and the
        // service stays in the foreground.
        detect(s, IN_VEHICLE, 80);
        assertBrightness(0, SCREEN_BRIGHTNESS_MODE_MANUAL);
        assertFalse(shadowOf(s).isForegroundStopped());
        // The schedule's start while already dozed keeps the brightness saved before doze.
        s.onStartCommand(new Intent().putExtra(IntentExtras.SCHEDULED_DOZE_ACTIVATED, true), 0, 4);
        // After walking, a new vehicle result 4 minutes later keeps doze on: 6 minutes after
        // walking, brightness is still 0. STILL followed by 5 quiet minutes ends doze, restores
        // 120 automatic and stops the foreground state.
        detect(s, IN_VEHICLE, 90);
        detect(s, WALKING, 90);
        minutes(4);
        detect(s, IN_VEHICLE, 80);
        minutes(2);
        assertBrightness(0, SCREEN_BRIGHTNESS_MODE_MANUAL);
        detect(s, STILL, 60);
        minutes(5);
        assertBrightness(120, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        assertTrue(shadowOf(s).isForegroundStopped());

        // Confidence 74 does nothing, and 100 does nothing while the screen is interactive.
        // Confidence 75 with the screen off starts doze, so the threshold lies between 74 and 75
        // and the screen must be off.
        detect(s, IN_VEHICLE, 74);
        shadowOf(power).setIsInteractive(true);
        detect(s, IN_VEHICLE, 100);
        assertBrightness(120, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

        shadowOf(power).setIsInteractive(false);
        detect(s, IN_VEHICLE, 75);
        assertBrightness(0, SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Destroying the service while dozed restores the brightness saved before doze.
        sc.destroy();
        assertBrightness(120, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

        // With doze disabled, a recognition result makes a freshly created service stop itself
        // without touching brightness.
        setDozeEnabled(false);
        s = Robolectric.buildService(DozeService.class).create().get();
        detect(s, IN_VEHICLE, 100);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertBrightness(120, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }
}
