/*
 * Screen of five switches that turn doze-related preferences on and off in ApplicationCache.
 * Turning on the wifi, sync or brightness switch first asks for the matching permissions through
 * the host PermissionActivity, and only the grant callback stores true; a denial stores false and
 * flips the switch back. The scheduled-task and background-apps switches need no permission and
 * store their value at once. Switch states are loaded from the cache before listeners are
 * attached, and the shared enabled flag decides whether the switches can be touched.
 */
package com.peltenor.nougatupdate.fragments;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.interfaces.FragmentUpdateListener;
import com.peltenor.permissions.activity.PermissionActivity;
import com.peltenor.permissions.listener.PermissionListener;

public class DozeConfigureFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, PermissionListener {
    /**
     * Request codes are the ordinals of these constants, 0 to 4, so reordering them changes the
     * codes sent to the permission flow and matched in the callbacks.
     */
    private enum RequestCode {
        WIFI_REQUEST_CODE,
        SYNC_REQUEST_CODE,
        SCHEDULED_TASK_REQUEST_CODE,
        SCREEN_BRIGHTNESS_REQUEST_CODE,
        BACKGROUND_APPS_REQUEST_CODE
    }

    private SwitchCompat mWifiSwitch = null;
    private SwitchCompat mSyncSwitch = null;
    private SwitchCompat mScheduledTaskSwitch = null;
    private SwitchCompat mBrightnessSwitch = null;
    private SwitchCompat mBgAppsSwitch = null;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning a permission-guarded switch off stores false directly; turning it on defers
        // storing true until the permission callback.
        switch (buttonView.getId()) {
            case R.id.wifi_switch:
                if (isChecked) {
                    checkAndSetPermission("You need to allow this permission to accesss and change wifi state when in doze mode.", RequestCode.WIFI_REQUEST_CODE.ordinal(), Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
                } else
                    ApplicationCache.setWifiPreference(false);
                break;

            case R.id.sync_switch:
                if (isChecked) {
                    checkAndSetPermission("You need to allow this permission to change the sync setting", RequestCode.SYNC_REQUEST_CODE.ordinal(), Manifest.permission.WRITE_SYNC_SETTINGS, Manifest.permission.READ_SYNC_SETTINGS);
                } else
                    ApplicationCache.setSyncPreference(false);
                break;

            case R.id.scheduled_task_switch:
                // The preference is stored here and, when on, stored again through
                // onPermissionGranted, which writes the same true value.
                ApplicationCache.setScheduledTaskPreference(isChecked);
                if (isChecked) {
                    onPermissionGranted(RequestCode.SCHEDULED_TASK_REQUEST_CODE.ordinal());
                }
                break;

            case R.id.bg_apps_switch:
                ApplicationCache.setBackgroundAppsPreference(isChecked);
                if (isChecked) {
                    onPermissionGranted(RequestCode.BACKGROUND_APPS_REQUEST_CODE.ordinal());
                }
                break;

            case R.id.brightness_switch:
                if (isChecked) {
                    checkAndSetPermission("You need to allow this permission to change the screen brightness", RequestCode.SCREEN_BRIGHTNESS_REQUEST_CODE.ordinal(), Manifest.permission.WRITE_SETTINGS);
                } else
                    ApplicationCache.setBrightnessPreference(false);
                break;
        }
    }

    private void checkAndSetPermission(String rationalMessage, int requestCode, String... permissions) {
        // The cast requires the hosting activity to be a PermissionActivity; another host would
        // throw ClassCastException here.
        PermissionActivity.Permission permission = new PermissionActivity.Permission((PermissionActivity) getActivity());
        // The result arrives later in onPermissionGranted or onPermissionDenied with the same
        // request code, since this fragment is registered as the listener.
        permission.setPermission(permissions)
                .setPermissionListener(this)
                .setRationaleMessage(rationalMessage)
                .setRequestCode(requestCode)
                .check();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Matches the code back to its preference; an unknown code changes nothing.
        if (requestCode == RequestCode.WIFI_REQUEST_CODE.ordinal()) {
            ApplicationCache.setWifiPreference(true);
        } else if (requestCode == RequestCode.SYNC_REQUEST_CODE.ordinal()) {
            ApplicationCache.setSyncPreference(true);
        } else if (requestCode == RequestCode.SCHEDULED_TASK_REQUEST_CODE.ordinal()) {
            ApplicationCache.setScheduledTaskPreference(true);
        } else if (requestCode == RequestCode.SCREEN_BRIGHTNESS_REQUEST_CODE.ordinal()) {
            ApplicationCache.setBrightnessPreference(true);
        } else if (requestCode == RequestCode.BACKGROUND_APPS_REQUEST_CODE.ordinal()) {
            ApplicationCache.setBackgroundAppsPreference(true);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        if (requestCode == RequestCode.WIFI_REQUEST_CODE.ordinal()) {
            ApplicationCache.setWifiPreference(false);
            // setChecked(false) fires onCheckedChanged again for this switch, which takes the off
            // branch and stores false a second time; the switch fields must already be bound by
            // onViewCreated.
            mWifiSwitch.setChecked(false);
        } else if (requestCode == RequestCode.SYNC_REQUEST_CODE.ordinal()) {
            ApplicationCache.setSyncPreference(false);
            mSyncSwitch.setChecked(false);
        } else if (requestCode == RequestCode.SCHEDULED_TASK_REQUEST_CODE.ordinal()) {
            ApplicationCache.setScheduledTaskPreference(false);
            mScheduledTaskSwitch.setChecked(false);
        } else if (requestCode == RequestCode.SCREEN_BRIGHTNESS_REQUEST_CODE.ordinal()) {
            ApplicationCache.setBrightnessPreference(false);
            mBrightnessSwitch.setChecked(false);
        } else if (requestCode == RequestCode.BACKGROUND_APPS_REQUEST_CODE.ordinal()) {
            ApplicationCache.setBackgroundAppsPreference(false);
            mBgAppsSwitch.setChecked(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so layout params on the root of the layout file are not
        // applied against the container.
        return inflater.inflate(R.layout.fragment_doze_configure, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWifiSwitch = (SwitchCompat) view.findViewById(R.id.wifi_switch);
        mSyncSwitch = (SwitchCompat) view.findViewById(R.id.sync_switch);
        mScheduledTaskSwitch = (SwitchCompat) view.findViewById(R.id.scheduled_task_switch);
        mBrightnessSwitch = (SwitchCompat) view.findViewById(R.id.brightness_switch);
        mBgAppsSwitch = (SwitchCompat) view.findViewById(R.id.bg_apps_switch);

        // States are set before listeners are attached, so restoring a saved true value does not
        // start a permission request.
        mWifiSwitch.setChecked(ApplicationCache.getWifiPreference());
        mSyncSwitch.setChecked(ApplicationCache.getSyncPreference());
        mScheduledTaskSwitch.setChecked(ApplicationCache.getScheduledTaskPreference());
        // The scheduled-task switch is hidden below Lollipop, though its stored value is still
        // loaded and its listener still attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mScheduledTaskSwitch.setVisibility(View.GONE);
        }
        mBrightnessSwitch.setChecked(ApplicationCache.getBrightnessPreference());
        mBgAppsSwitch.setChecked(ApplicationCache.getBackgroundAppsPreference());

        mWifiSwitch.setOnCheckedChangeListener(this);
        mSyncSwitch.setOnCheckedChangeListener(this);
        mScheduledTaskSwitch.setOnCheckedChangeListener(this);
        mBrightnessSwitch.setOnCheckedChangeListener(this);
        mBgAppsSwitch.setOnCheckedChangeListener(this);
        // Reapplies a flag that may have been set before the view existed, when setEnabled skipped
        // the switches.
        setEnabled(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // All five switches are bound together in onViewCreated, so checking one for null tells
        // whether the view exists yet.
        if (mWifiSwitch != null) {
            mWifiSwitch.setEnabled(enabled);
            mSyncSwitch.setEnabled(enabled);
            mScheduledTaskSwitch.setEnabled(enabled);
            mBrightnessSwitch.setEnabled(enabled);
            mBgAppsSwitch.setEnabled(enabled);
        }
    }

    /**
     * Left empty: this fragment adds or removes no other fragments.
     */
    @Override
    public void setOnFragmentUpdateListener(FragmentUpdateListener fragmentUpdateListener) {

    }

}
