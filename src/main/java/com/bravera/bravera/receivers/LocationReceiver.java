package com.bravera.bravera.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.services.LocationService;

/**
 * Receives last location updates when the app is not in the foreground
 */
public class LocationReceiver extends BroadcastReceiver {

	/**
	 * Log tag
	 */
	public static final String LOG_TAG = "LocationReceiver";

	/**
	 * Base location update action
	 */
	public static final String BASE_UPDATE_ACTION = "com.bravera.bravera.locationReceiver.baseLocationUpdate";

	@Override
	public void onReceive(Context context, Intent intent) {

		//validate that the intent contains location data
		if (intent != null && LocationResult.hasResult(intent)) {

			//log
			CustomLog.d(LOG_TAG, "Updating last location");

			//get result
			LocationResult locationResult = LocationResult.extractResult(intent);

			//get last location
			final Location lastLocation = locationResult.getLastLocation();

			//start async operation
			final BroadcastReceiver.PendingResult pendingResult = goAsync();

			//update last location
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					LocationService.updateLocation(lastLocation);

					//finish async operation
					pendingResult.finish();
				}
			});

			thread.start();
		}
	}
}
