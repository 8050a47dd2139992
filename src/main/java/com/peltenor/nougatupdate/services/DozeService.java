/*
 * Puts the device into a low-activity state while driving is detected or at a scheduled time, and
 * restores it afterwards. onCreate connects a Google API client, and onConnected then asks for
 * activity-recognition results every 30 seconds. Those results come back to this same service as
 * start intents, which onStartCommand routes together with the notification's turn-off intent and
 * the scheduled-activation intent. activateDoze saves each setting it changes into a nullable
 * field, and deactivateDoze restores only those fields and clears them. A confident vehicle result
 * turns doze on, and leaving the vehicle schedules deactivation five minutes later.
 */
package com.peltenor.nougatupdate.services;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.activities.MainActivity;
import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.common.IntentExtras;
import com.peltenor.nougatupdate.models.BrightnessModel;
import com.peltenor.nougatupdate.utils.DozeUtils;
import com.peltenor.permissions.activity.PermissionActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service to handle all doze cases
 * Drive detecting sends results to same service received activities
 * Scheduled task handling passes scheduled service path when called via OnScheduledReceiver
 */
public class DozeService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String NOTIFICATION_INTENT_EXTRA = "turn_off";
    private static final int NOTIFICATION_ACTION_ID = 2;
    private static final int NOTIFICATION_MAIN_SCREEN_ID = 3;
    private static final int NOTIFICATION_ID = 1;
    /**
     * One minute in milliseconds (60000), used for the delayed deactivation.
     */
    private static final long MINUTE = 60 * 1000;

    /**
     * True while the last qualifying result was IN_VEHICLE. It is set only in
     * handleDetectedActivities, so a scheduled activation leaves it false.
     */
    private final AtomicBoolean mDriving = new AtomicBoolean();
    /**
     * True while doze settings are applied. It guards activateDoze against running twice and lets
     * the delayed runnable skip when doze is already off.
     */
    private final AtomicBoolean mDozed = new AtomicBoolean();
    /**
     * Created with the service, so it is bound to the looper of the thread that constructs it, and
     * the delayed runnable runs there.
     */
    private final Handler mDozeDeactivationHandler = new Handler();
    private final Runnable mDozeDeactivationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDozed.get()) {
                deactivateDoze();
            }
        }
    };
    private GoogleApiClient mGoogleApiClient;
    /**
     * Null means activateDoze did not change Wi-Fi, so deactivateDoze leaves it alone.
     */
    private Boolean mWifiEnabled = null;
    private Boolean mSyncEnabled = null;
    /**
     * Jobs saved before they are disabled, so deactivateDoze can reschedule them on Lollipop and
     * later.
     */
    private List<JobInfo> mScheduledJobs = null;
    private BrightnessModel mBrightnessModel = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        Log.i("DozeService", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When doze is disabled, stopSelf leads to onDestroy, which also restores any applied
        // settings.
        if (ApplicationCache.isDozeEnabled()) {
            if (intent != null) {
                // The turn-off extra is checked first, so an intent carrying both extras
                // deactivates rather than activates.
                if (intent.getBooleanExtra(NOTIFICATION_INTENT_EXTRA, false)) {
                    deactivateDoze();
                } else if (intent.getBooleanExtra(IntentExtras.SCHEDULED_DOZE_ACTIVATED, false)) {
                    activateDoze();
                } else if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity activity = result.getMostProbableActivity();
                    // Only the most probable activity is considered, and other candidates in the
                    // result are ignored.
                    handleDetectedActivities(activity);
                }
            }
        } else {
            stopSelf();
        }
        // Uses the base class's default restart mode, and the intent may therefore be null on a
        // restart, which the null check above handles.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("DozeService", "onDestroy");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // The same PendingIntent as in onConnected, so the updates it asked for stop.
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, getActivityUpdatesIntent());
            mGoogleApiClient.disconnect();
        }
        // Ensures settings changed by activateDoze are restored whenever the service is destroyed.
        deactivateDoze();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Safe to call repeatedly: each saved value is restored once and then nulled, so a second call
     * only clears the flags and the foreground state.
     */
    private void deactivateDoze() {
        mDriving.set(false);
        mDozed.set(false);
        stopForeground(true);
        if (mBrightnessModel != null) {
            DozeUtils.setBrightness(mBrightnessModel);
            mBrightnessModel = null;
        }
        if (mWifiEnabled != null) {
            DozeUtils.setWifiEnabled(this, mWifiEnabled);
            mWifiEnabled = null;
        }
        if (mSyncEnabled != null) {
            DozeUtils.setSyncEnabled(mSyncEnabled);
            mSyncEnabled = null;
        }
        if (mScheduledJobs != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DozeUtils.scheduleTasks(this, mScheduledJobs);
            mScheduledJobs = null;
        }
    }

    private void activateDoze() {
        if (mDozed.getAndSet(true)) {
            return;
        }
        Intent notificationActionIntent = new Intent(this, DozeService.class);
        notificationActionIntent.putExtra(NOTIFICATION_INTENT_EXTRA, true);
        // Request code 2 keeps this PendingIntent separate from the activity-updates one with code
        // 0. Both target this service, and PendingIntent matching ignores extras.
        PendingIntent pendingIntent = PendingIntent.getService(this, NOTIFICATION_ACTION_ID, notificationActionIntent, 0);

        Intent notificationMainScreenIntent = new Intent(this, MainActivity.class);
        notificationMainScreenIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notificationMainScreenIntent.putExtra(IntentExtras.GOTO_DOZE_SCREEN, true);
        PendingIntent mainScreenPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_MAIN_SCREEN_ID, notificationMainScreenIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setOngoing(true);
        builder.setColor(getResources().getColor(R.color.colorPrimaryDark));
        builder.setContentTitle(getString(R.string.notification_title_doze_active));
        builder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle()
                .bigText(getString(R.string.notification_text_doze_active)));
        builder.addAction(R.drawable.ic_notification, getString(R.string.notification_action_title), pendingIntent);
        builder.setContentIntent(mainScreenPendingIntent);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR, together with setOngoing, keeps the user from swiping the notification
        // away, so the turn-off action stays reachable.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(NOTIFICATION_ID, notification);

        boolean settingWritePermission = PermissionActivity.Permission.isPermissionGranted(this, Manifest.permission.WRITE_SETTINGS);
        if (ApplicationCache.getBrightnessPreference() && settingWritePermission) {
            // The current brightness is saved before level 0 in manual mode is applied. Manual
            // mode keeps automatic brightness from overriding the zero level.
            mBrightnessModel = DozeUtils.getBrightness();
            BrightnessModel model = new BrightnessModel();
            model.setBrightnessLevel(0);
            model.setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            DozeUtils.setBrightness(model);
        }
        boolean changeWifiPermission = PermissionActivity.Permission.isPermissionGranted(this, Manifest.permission.CHANGE_WIFI_STATE);
        boolean readWifiPermission = PermissionActivity.Permission.isPermissionGranted(this, Manifest.permission.ACCESS_WIFI_STATE);
        // Wi-Fi is saved only when it is currently on. mWifiEnabled can therefore only be true,
        // and deactivation turns Wi-Fi back on.
        if (DozeUtils.isWifiEnabled(this) && ApplicationCache.getWifiPreference() && changeWifiPermission && readWifiPermission) {
            mWifiEnabled = DozeUtils.isWifiEnabled(this);
            DozeUtils.setWifiEnabled(this, false);
        }
        boolean changeSyncPermission = PermissionActivity.Permission.isPermissionGranted(this, Manifest.permission.WRITE_SYNC_SETTINGS);
        boolean readSyncPermission = PermissionActivity.Permission.isPermissionGranted(this, Manifest.permission.READ_SYNC_SETTINGS);
        // Same pattern as Wi-Fi: sync is saved and switched off only if it is enabled, the
        // preference is set, and both permissions are granted.
        if (DozeUtils.isSyncEnabled() && ApplicationCache.getSyncPreference() && changeSyncPermission && readSyncPermission) {
            mSyncEnabled = DozeUtils.isSyncEnabled();
            DozeUtils.setSyncEnabled(false);
        }
        if (ApplicationCache.getScheduledTaskPreference() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScheduledJobs = DozeUtils.getScheduledTasks(this);
            DozeUtils.disableScheduledTasks(this);
        }
        // Killing background services has no saved state, so deactivateDoze does not undo it.
        if (ApplicationCache.getBackgroundAppsPreference()) {
            DozeUtils.killRestOfTheBackgroundService(this);
        }
    }

    private void handleDetectedActivities(DetectedActivity activity) {
        switch (activity.getType()) {
            case DetectedActivity.IN_VEHICLE: {
                // Needs confidence of at least 75 and a screen that is off. For example, 80 with
                // the screen off proceeds, while 60, or any confidence with the screen on, does
                // nothing.
                if (activity.getConfidence() >= 75 && !DozeUtils.isScreenOn(this)) {
                    boolean wasDriving = mDriving.getAndSet(true);
                    if (!wasDriving) {
                        // On the first vehicle result, any pending delayed deactivation is
                        // cancelled so the earlier stop does not end this drive's doze. Repeated
                        // vehicle results break out without calling activateDoze.
                        mDozeDeactivationHandler.removeCallbacks(mDozeDeactivationRunnable);
                    } else {
                        break;
                    }
                    // activateDoze returns at once when doze is already on.
                    activateDoze();
                }
                break;
            }
            case DetectedActivity.ON_BICYCLE:
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.RUNNING:
            case DetectedActivity.UNKNOWN:
            case DetectedActivity.STILL:
            case DetectedActivity.TILTING:
            case DetectedActivity.WALKING: {
                // Only a change from driving to not driving schedules deactivation. A scheduled
                // doze, which never sets mDriving, is not ended by these results.
                boolean wasDriving = mDriving.getAndSet(false);
                if (wasDriving) {
                    mDozeDeactivationHandler.removeCallbacks(mDozeDeactivationRunnable);
                    // Replaces any pending deactivation with one five minutes later (5 × 60000 =
                    // 300000 ms). A vehicle result within that window cancels it.
                    mDozeDeactivationHandler.postDelayed(mDozeDeactivationRunnable, 5 * MINUTE);
                }
                break;
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Requests results every 30000 ms, delivered to this service through
        // getActivityUpdatesIntent.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient, 30 * 1000, getActivityUpdatesIntent());
    }

    private PendingIntent getActivityUpdatesIntent() {
        Intent intent = new Intent(this, DozeService.class);
        // FLAG_UPDATE_CURRENT with request code 0 returns a matching PendingIntent each time it is
        // built, which lets onDestroy remove the same updates.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
