package com.bravera.bravera.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.services.DataPostIntentService;

/**
 * Kicks off the DataPostIntentService on a regular basis
 */
public class DataPostWakefulReceiver extends BroadcastReceiver {

	/**
	 * Log Tag
	 */
	public static final String LOG_TAG = "dataPostReceiver";

	/**
	 * Unique string to match action for the pending intent
	 */
	public static final String ACTION = "com.bravera.bravera.DataPostAlarm";

	@Override
	public void onReceive(Context context, Intent intent) {

		// can't run background services for Oreo android and up
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CustomLog.i(LOG_TAG, "In DataPostWakefulReceiver on an Oreo+ device, exiting");
			return;
		}

		CustomLog.v(LOG_TAG, "Received DataPostAlarm intent, starting the DataPostIntentService");
		intent.setClass(context, DataPostIntentService.class);
		WakefulBroadcastReceiver.startWakefulService(context, intent);
	}
}
