/*
 * Background work that asks DataPostService to post pending data when the device reports a
 * network. It runs only if the mandatory permissions are granted. It also needs a live
 * XWalkViewActivity, whose instance is passed as the context for the request. Every path ends by
 * releasing the wake lock taken by a wakeful start.
 */
package com.bravera.bravera.services;

import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.network.NetworkConnectivity;

public class ConnectivityCheckService extends JobIntentService {
    public static final String LOG_TAG = "ConnectivityCheckService";

    @Override
    protected void onHandleWork(Intent intent) {
        // Permissions are checked first, so without them no network check or post happens, but the
        // wake lock below is still released.
        if (XWalkViewActivity.checkMandatoryPermissionsGranted(this)) {
            CustomLog.d(LOG_TAG, "Mandatory permissions granted automatically, proceeding with service");

            CustomLog.d(LOG_TAG, "onHandleIntent, checking network connectivity according to android API");
            // With no network, nothing is posted and nothing is logged.
            if (NetworkConnectivity.isNetworkAvailable(getApplication())) {
                CustomLog.d(LOG_TAG, "Android thinks it is connected to some sort of network, fire up dataPost to try and send data");
                // requestDataPost needs a context, and the activity instance supplies it; without
                // one the post is skipped and only a warning is logged.
                if (XWalkViewActivity.getInstance() != null) {
                    CustomLog.d(LOG_TAG, "Start dataPostService to try and post PODs etc");
                    DataPostService.requestDataPost(XWalkViewActivity.getInstance());
                } else {
                    CustomLog.w(LOG_TAG, "Could not start dataPostService to post pods as webview activity does not exist");
                }
            }
        } else {
            CustomLog.w(LOG_TAG, "Failed to get mandatory permissions, doing nothing");
        }
        // releases the wake lock of a start through WakefulBroadcastReceiver.startWakefulService
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
