package com.bravera.bravera.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.services.NotificationActionService;

/**
 * Receives broadcast that a notification action has been pressed
 *
 */
public class NotificationActionWakefulReceiver extends BroadcastReceiver {

	/**
	 * Log tag
	 */
	public static final String LOG_TAG = "NotificationActionWakefulReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		//init vars
		String action = intent.getStringExtra("intentAction");

		//init intent for service
		Intent updateServiceIntent = new Intent(context, NotificationActionService.class);
		updateServiceIntent.putExtra("intentAction", action);

		//log
		CustomLog.v(LOG_TAG, "Received NotificationAction intent, starting service NotificationActionService");

		//start wakeful service
		WakefulBroadcastReceiver.startWakefulService(context, updateServiceIntent);
	}
}
