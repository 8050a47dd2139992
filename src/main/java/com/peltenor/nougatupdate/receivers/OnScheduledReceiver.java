/*
 * Runs when the doze schedule alarm fires. If a scheduled doze is enabled and the current hour and
 * minute match the stored time, it starts DozeService with the scheduled-activation extra.
 * Otherwise it calls DozeUtils.scheduleDoze with false and a zero time.
 */
package com.peltenor.nougatupdate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.common.IntentExtras;
import com.peltenor.nougatupdate.services.DozeService;
import com.peltenor.nougatupdate.utils.DozeUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Broadcast receiver for handling scheduled doze activation
 * activates DozeService
 */
public class OnScheduledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ApplicationCache.isDozeScheduled()) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            Date scheduledDate = ApplicationCache.getScheduledTime();
            // Only hour and minute are compared, with seconds ignored. A stored 22:30 matches any
            // broadcast from 22:30:00 to 22:30:59, and a broadcast at 22:31 does nothing.
            if (scheduledDate.getHours() == hour && scheduledDate.getMinutes() == minute) {
                Intent i = new Intent(context, DozeService.class);
                i.putExtra(IntentExtras.SCHEDULED_DOZE_ACTIVATED, true);
                context.startService(i);
            }
        } else {
            DozeUtils.scheduleDoze(context, false, 0, 0);
        }
    }
}
