/*
 * Handles a tap on a push notification on the service's worker thread, and does nothing beyond
 * logging unless XWalkViewActivity reports the mandatory permissions as granted. The
 * "intentAction" extra chooses one of three branches: new message, new job, or any other value. In
 * each branch, if no XWalkViewActivity instance exists, the branch starts one, and the message and
 * fallback branches first save a JavaScript call under "JStoExecuteOnIndexPageLoad" to be run once
 * the page loads. If an instance exists, the branch brings it forward when the application state
 * says it is not running, then calls into its webview directly.
 */
package com.bravera.bravera.services;

import android.app.IntentService;
import android.content.Intent;

import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;

public class NotificationActionService extends IntentService {

    public static final String LOG_TAG = "NotificationActionService";

    /**
     * The name passed to IntentService also names its worker thread.
     */
    public NotificationActionService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(XWalkViewActivity.checkMandatoryPermissionsGranted(this)) {
            CustomLog.d(LOG_TAG, "Mandatory permissions granted automatically, proceeding with service");
            // The action string alone selects the branch, and the message body is only logged
            // here.
            String intentAction = intent.getStringExtra("intentAction");
            CustomLog.d(LOG_TAG, "intentAction: " + intentAction);
            CustomLog.d(LOG_TAG, "messageBody: " + intent.getStringExtra("messageBody"));
            if(Utilities.compare(intentAction, "GcmNewMessageNotification")) {
                CustomLog.w(LOG_TAG, "GcmNewMessageNotification notification action received, setting JStoExecuteOnIndexPageLoad to call PFCallbacks.newMessageReceived after page load");
                XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();
                // With no live activity there is no webview to call yet, so the callback is stored
                // and runs when the index page loads.
                if(xWalkViewActivity == null) {
                    Utilities.setStorageString("JStoExecuteOnIndexPageLoad", "PFCallbacks.newMessageReceived()");
                    Intent xWalkViewActivityIntent = new Intent(getApplicationContext(), XWalkViewActivity.class);
                    // NEW_TASK is required when starting an activity from a service context, and
                    // SINGLE_TOP reuses the activity if it is already at the top of its task.
                    xWalkViewActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(xWalkViewActivityIntent);
                } else {
                    // The JavaScript call below runs whether or not the activity had to be brought
                    // forward.
                    if (!BraveRaApplication.getInstance().applicationStateParameterHasValue("XWalkViewActivity", "running")) {
                        Intent notificationIntent = new Intent(getApplicationContext(), XWalkViewActivity.class);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(notificationIntent);
                    }
                    xWalkViewActivity.getJavaScriptInterface()
                        .callJSInWebview("PFCallbacks.newMessageReceived()");
                }
            } else if(Utilities.compare(intentAction, "GcmNewJobNotification")) {
                CustomLog.w(LOG_TAG, "GcmNewJobNotification notification action received, either starting webview or calling Server.manualCommunicate if running");
                XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();
                // Unlike the other two branches, a fresh start stores no pending JavaScript for a
                // new job.
                if(xWalkViewActivity == null) {
                    Intent xWalkViewActivityIntent = new Intent(getApplicationContext(), XWalkViewActivity.class);
                    xWalkViewActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(xWalkViewActivityIntent);
                } else {
                    if (!BraveRaApplication.getInstance().applicationStateParameterHasValue("XWalkViewActivity", "running")) {
                        Intent notificationIntent = new Intent(getApplicationContext(), XWalkViewActivity.class);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(notificationIntent);
                    }
                    // With the webview already loaded, the job list is requested straight through
                    // the JavaScript interface.
                    xWalkViewActivity.getJavaScriptInterface().listJobs();
                }
            } else {
                CustomLog.w(LOG_TAG, "Unknown notification action: " + intentAction + " received, starting webview and displaying message body in popup dialog");
                XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();
                // Any unmatched action takes this branch, which shows the notification message
                // through the page callback.
                if(xWalkViewActivity == null) {
                    Utilities.setStorageString("JStoExecuteOnIndexPageLoad", "PFCallbacks.showNotificationActionMessage()");
                    Intent xWalkViewActivityIntent = new Intent(getApplicationContext(), XWalkViewActivity.class);
                    xWalkViewActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(xWalkViewActivityIntent);
                } else {
                    if (!BraveRaApplication.getInstance().applicationStateParameterHasValue("XWalkViewActivity", "running")) {
                        Intent notificationIntent = new Intent(getApplicationContext(), XWalkViewActivity.class);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(notificationIntent);
                    }
                    xWalkViewActivity.getJavaScriptInterface().callJSInWebview("PFCallbacks.showNotificationActionMessage()");
                }
            }
        } else {
            CustomLog.w(LOG_TAG, "Failed to get mandatory permissions, doing nothing");
        }
        CustomLog.d(LOG_TAG, "Completed NotificationActionService");
    }
}
