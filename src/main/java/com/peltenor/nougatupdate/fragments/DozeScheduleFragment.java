/*
 * Screen for picking a doze time: a switch turns scheduling on or off, a time picker chooses the
 * hour and minute, and the save button hands both to DozeUtils.scheduleDoze before asking the
 * listener to remove this fragment. The picker is usable only when the fragment is enabled and the
 * switch is on; otherwise a translucent layer covers it.
 */
package com.peltenor.nougatupdate.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.interfaces.FragmentUpdateListener;
import com.peltenor.nougatupdate.utils.DozeUtils;

import java.util.Calendar;
import java.util.Date;

public class DozeScheduleFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private TimePicker mTimePicker = null;
    private SwitchCompat mScheduleSwitch = null;
    private View mTranslucentLayer = null;
    private FragmentUpdateListener mFragmentUpdateListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_doze_schedule, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTimePicker = (TimePicker) view.findViewById(R.id.doze_scheduler);
        mScheduleSwitch = (SwitchCompat) view.findViewById(R.id.schedule_doze_switch);
        mTranslucentLayer = view.findViewById(R.id.translucent_layer);
        Button btnSave = (Button) view.findViewById(R.id.btn_save);
        Date date = ApplicationCache.getScheduledTime();
        // The stored time is shown only when doze is scheduled; otherwise the picker keeps its
        // default time.
        if (date != null && ApplicationCache.isDozeScheduled()) {
            mTimePicker.setCurrentHour(date.getHours());
            mTimePicker.setCurrentMinute(date.getMinutes());
        }

        mScheduleSwitch.setChecked(ApplicationCache.isDozeScheduled());
        mScheduleSwitch.setEnabled(isEnabled());
        // Switch state is set before the listener is attached, so restoring it neither resets the
        // picker nor clears the stored time.
        enablePicker(isEnabled() && mScheduleSwitch.isChecked());
        mScheduleSwitch.setOnCheckedChangeListener(this);
        btnSave.setOnClickListener(this);
    }

    private void enablePicker(boolean enable) {
        mTimePicker.setEnabled(enable);
        // When disabled, the translucent layer is shown and brought to the front so it sits over
        // the picker and other siblings.
        if (enable)
            mTranslucentLayer.setVisibility(View.GONE);
        else {
            mTranslucentLayer.setVisibility(View.VISIBLE);
            mTranslucentLayer.bringToFront();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mScheduleSwitch != null) {
            mScheduleSwitch.setEnabled(enabled);
            enablePicker(enabled && mScheduleSwitch.isChecked());
        }
    }

    @Override
    public void setOnFragmentUpdateListener(FragmentUpdateListener fragmentUpdateListener) {
        mFragmentUpdateListener = fragmentUpdateListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning on resets the picker to the current time; turning off clears the stored time
        // with -1 for hour and minute without calling DozeUtils.
        enablePicker(isChecked);
        if (isChecked) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            mTimePicker.setCurrentHour(calendar.getTime().getHours());
            mTimePicker.setCurrentMinute(calendar.getTime().getMinutes());
        } else
            ApplicationCache.setScheduledTime(-1, -1);
    }

    @Override
    public void onClick(View view) {
        // The scheduling flag is true only if the fragment is enabled and the switch is on; the
        // picker time is sent either way.
        DozeUtils.scheduleDoze(getActivity(), this.isEnabled() && mScheduleSwitch.isChecked(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        if (mFragmentUpdateListener != null)
            mFragmentUpdateListener.removeFragment(this);
    }
}
