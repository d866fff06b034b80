/*
 * Keeps a self-renewing chain of alarms that asks LocationService for a location update about
 * every 15 minutes. Each delivery to onReceive first sends the update request and then calls
 * startAlarm to book the next one-shot alarm, so the chain lasts until stopAlarm cancels the
 * pending broadcast. The update request goes out only while an XWalkViewActivity instance exists
 * and location permissions are granted. The service is started through that activity's context,
 * not the receiver's.
 */
package com.bravera.bravera.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.services.LocationService;

import org.acra.ACRA;

public class TrackingAlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "TrackingAlarmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        CustomLog.d("AlarmBroadcastReceiver", "Received tracking broadcast alarm");
        // The update request is sent before the next alarm is booked, and triggerLocationUpdate
        // catches failures inside it rather than letting them propagate.
        triggerLocationUpdate();
        startAlarm(context);
    }

    private void triggerLocationUpdate() {
        try {
            sendLocationUpdateIntent();
        } catch (Exception e) {
            // Hands any unexpected exception to ACRA's error reporter, with the endApplication
            // argument set to true.
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    private void sendLocationUpdateIntent() {
        String errorMessage = "triggerLocationUpdate: Failed to start LocationService";
        try {
            // Without a live activity there is no context to start the service from, so this tick
            // is skipped silently; onReceive still reschedules the alarm.
            XWalkViewActivity webviewActivity = XWalkViewActivity.getInstance();
            if (webviewActivity == null) {
                return;
            }
            if (LocationService.permissionsGranted() == false) {
                CustomLog.d(LOG_TAG, "Location permissions not available: Failed to start LocationService");
                return;
            }
            // Ask the LocationService for a location update
            Intent intent = new Intent(LocationService.TRIGGER_UPDATE_ACTION);
            // The action tells LocationService which work to do, and setClass makes the intent
            // explicit to that service.
            intent.setClass(webviewActivity, LocationService.class);
            webviewActivity.startService(intent);
        } catch (IllegalStateException e) {
            // startService throws IllegalStateException when the app may not start a background
            // service, for example on API 26+ while in the background; that case is only logged as
            // a warning.
            CustomLog.w(LOG_TAG, errorMessage);
        }
    }

    /**
     * Cancels the pending alarm, which ends the chain. The PendingIntent must match startAlarm's.
     */
    public static void stopAlarm(Context context) {
        CustomLog.d("AlarmBroadcastReceiver", "Cancelling tracking alarm");
        Intent trackingAlarmIntent = new Intent(context, TrackingAlarmBroadcastReceiver.class);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is added;
            // these flags mirror startAlarm's, so the cancel targets the same request-code-1
            // PendingIntent.
            manager.cancel(PendingIntent.getBroadcast(context, 1, trackingAlarmIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            manager.cancel(PendingIntent.getBroadcast(context, 1, trackingAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Books one alarm 900000 ms (15 minutes) from now that wakes the device, even when idle, and
     * delivers to this receiver. Request code 1 with FLAG_UPDATE_CURRENT replaces any earlier
     * pending alarm instead of adding a second one. Below API 23 nothing is scheduled, so the
     * chain stops there.
     */
    public static void startAlarm(Context context) {
        CustomLog.d("AlarmBroadcastReceiver", "Attempting to schedule alarm");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent trackingAlarmIntent = new Intent(context, TrackingAlarmBroadcastReceiver.class);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31+ the inexact setAndAllowWhileIdle is used, so delivery may come later
                // than 15 minutes; older versions use the exact variant.
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900000L, PendingIntent.getBroadcast(context, 1, trackingAlarmIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900000L, PendingIntent.getBroadcast(context, 1, trackingAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }
}
