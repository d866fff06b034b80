package com.bravera.bravera.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.bravera.bravera.helpers.CustomLog;

/**
 * Invisible activity that ends the application. exitApplication starts it in a fresh task, which
 * clears the task of every other activity; it then removes that task from recents and ends the
 * process.
 */
public class ExitActivity extends Activity {

    private static final String LOG_TAG = "ExitActivity";

    /**
     * Starts the ExitActivity from any context, including the application context before any
     * activity exists.
     */
    public static void exitApplication(Context context) {
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.i(LOG_TAG, "Exiting BraveRa");

        Intent exitIntent = new Intent(context, ExitActivity.class);
        exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(exitIntent);
    }

    /**
     * The theme shows nothing, so the activity finishes before it would have to draw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomLog.d(LOG_TAG, "Finishing the task and ending the process");

        finishAndRemoveTask();
        Process.killProcess(Process.myPid());
    }
}
