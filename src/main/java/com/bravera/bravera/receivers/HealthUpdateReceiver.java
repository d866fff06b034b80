package com.bravera.bravera.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bravera.bravera.context.Authorization.AuthorizationContext;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.HealthRecorder;

/**
 * Runs the health recording on a timed basis
 */
public class HealthUpdateReceiver extends BroadcastReceiver {

	/**
	 * Log tag
	 */
	public static final String LOG_TAG = "HealthUpdateReceiver";

	@Override
	public void onReceive(final Context context, Intent intent) {
		//if the user isn't authorized to post data, disregard this alarm
		if (!AuthorizationContext.getContext().authorizedToPostData()) {
			CustomLog.v(LOG_TAG, "Driver is currently not authorized to post health data, disregarding alarm. Health data was not recorded.");
			return;
		}

		CustomLog.v(LOG_TAG, "Received health update alarm");

		//init vars
		final BroadcastReceiver.PendingResult pendingResult = goAsync();

		//construct background runnable
		Runnable updateHealthRunnable = new Runnable() {

			@Override
			public void run() {

				//update status file
				new HealthRecorder(context).execute();

				//finish async operation
				pendingResult.finish();
			}
		};

		//run background runnable
		CustomLog.v(LOG_TAG, "Running health recorder");
		new Thread(updateHealthRunnable).start();
	}

	/**
	 * Starts the health update alarm
	 *
	 * @param context       Context
	 * @param alarmManager  System alarm manager
	 * @param ms            Alarm interval in milliseconds
	 */
	public static void startAlarms(Context context, AlarmManager alarmManager, long ms) {

		//if updating timer is less than 1ms stop alarm
		if (ms < 1) {
			HealthUpdateReceiver.stopAlarms(context, alarmManager);
			return;
		}

		//init vars
		PendingIntent intent = getHealthAlarmPendingIntent(context);

		CustomLog.i(LOG_TAG, "Starting device health alarms with an interval of " + ms + "ms");

		//first trigger is delayed by one second
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, ms, intent);
	}

	/**
	 * Stops the health update alarm
	 *
	 * @param context       Context
	 */
	public static void stopAlarms(Context context) {

		//call stopAlarms with the default alarm service
		HealthUpdateReceiver.stopAlarms(context, (AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Stops the health update alarm
	 *
	 * @param context       Context
	 * @param alarmManager  System alarm manager
	 */
	public static void stopAlarms(Context context, AlarmManager alarmManager) {

		CustomLog.i(LOG_TAG, "Stopping device health alarms");

		alarmManager.cancel(getHealthAlarmPendingIntent(context));
	}

	/**
	 * Returns a pending intent that will trigger the health alarm
	 *
	 * @param context Context
	 *
	 * @return Pending intent for health alarm trigger
	 */
	private static PendingIntent getHealthAlarmPendingIntent(Context context) {

		//init vars
		Intent healthIntent = new Intent(context, HealthUpdateReceiver.class);

		//return pending intent
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return PendingIntent.getBroadcast(context, 1, healthIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		} else {
			return PendingIntent.getBroadcast(context, 1, healthIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

}
