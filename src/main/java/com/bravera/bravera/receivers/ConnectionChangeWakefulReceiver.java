package com.bravera.bravera.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.services.ConnectivityCheckService;

/**
 * Receives change in connectivity broadcast
 */
public class ConnectionChangeWakefulReceiver extends BroadcastReceiver {

	/**
	 * Log tag
	 */
	static final String LOG_TAG = "ConnectionChangeWakefulReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		//init intent for service
		Intent updateServiceIntent = new Intent(context, ConnectivityCheckService.class);

		//log
		CustomLog.v(LOG_TAG, "Received CONNECTIVITY_CHANGE intent, starting wakeful service ConnectivityCheckService");

		//start service
		// can't run background services for Oreo android and up with this method
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			WakefulBroadcastReceiver.startWakefulService(context, updateServiceIntent);
		}
	}

}
