/*
 * ACRA report sender that first posts the crash report over HTTP through HttpSender, then starts
 * three uploader tasks for the database, logcat and the files in the logs directory. Custom data
 * in the report decides whether the database is included and whether the uploads run in the
 * background or lead to an app exit. On the exit path, static flags record which uploads have
 * finished as onTaskCompleted reports them, and once all three are set the app exits after two
 * seconds.
 */
package com.bravera.bravera.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.helpers.logging.DatabaseUploader;
import com.bravera.bravera.helpers.logging.LogDirectoryUploader;
import com.bravera.bravera.helpers.logging.LogcatUploader;
import com.bravera.bravera.interfaces.OnTaskCompletedInterface;

import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomReportSender extends HttpSender implements OnTaskCompletedInterface {
    public static final String LOG_TAG = "CustomReportSender";

    public CustomReportSender(final CoreConfiguration config, final Method method, final StringFormat format, final String formUri) {
        super(config, method, format, formUri);
    }

    /**
     * Found by ACRA through META-INF/services/org.acra.sender.ReportSenderFactory. The sender takes
     * the URI, method and format from the HttpSenderConfiguration.
     */
    public static class Factory implements ReportSenderFactory {
        @Override
        public ReportSender create(Context context, CoreConfiguration config) {
            return new CustomReportSender(config, null, null, null);
        }
    }

    @Override
    public void send(final Context context, final CrashReportData report) throws ReportSenderException {
        CustomLog.v(LOG_TAG, "ACRA sending network request");
        // The HTTP report goes out before any upload starts; if it throws ReportSenderException,
        // no uploads run.
        super.send(context, report);

        // The database is sent unless custom data holds a "database" value other than "true"; null
        // custom data keeps it included.
        String sendDatabase = "true";

        try {
            JSONObject customData = (JSONObject) report.get("CUSTOM_DATA");

            if (customData != null) {
                try {
                    // A missing "database" key throws JSONException, which takes the exit path
                    // with the database still included.
                    if (!customData.getString("database").equals("true"))
                        sendDatabase = "false";
                } catch (JSONException e) {
                    CustomLog.v(LOG_TAG, "JSONException: Failed to parse Custom data. Exiting app as usual.");
                    CustomLog.v(LOG_TAG, "Running Send logs and quitting app.");
                    launchSendLogExit(context, sendDatabase);
                    return;
                }
            }

            try {
                // Only "reportInBackground" equal to "true" avoids the exit; null custom data or a
                // missing key leads to the exit path.
                if (customData != null && customData.getString("reportInBackground").equals("true")) {
                    CustomLog.v(LOG_TAG, "Running Send logs in background.");
                    launchSendLogBackground(context, sendDatabase);
                } else {
                    CustomLog.v(LOG_TAG, "Running Send logs and exiting app.");
                    launchSendLogExit(context, sendDatabase);
                }
            } catch (JSONException e) {
                CustomLog.v(LOG_TAG, "JSONException: Failed to parse Custom data. Exiting app as usual.");
                CustomLog.v(LOG_TAG, "Running Send logs and quitting app.");
                launchSendLogExit(context, sendDatabase);
            }

        } catch (Exception e) {
            CustomLog.v(LOG_TAG, "JSONException: Failed to parse Custom data, Exiting app as usual");
            launchSendLogExit(context, sendDatabase);
        }
    }

    private void launchSendLogBackground(Context context, String sendDatabase) {
        try {
            if (sendDatabase != null && sendDatabase.equals("true")) {
                // Background task names end in "Background", which onTaskCompleted does not match,
                // so these tasks never set the flags or trigger an exit.
                new DatabaseUploader(context, this, "DatabaseUploaderBackground");
            }
            new LogcatUploader(context, this, "LogcatUploaderBackground");

            // Send all files in Logs directory
            new LogDirectoryUploader(context, this, "LogDirectoryUploaderBackground");
        } catch (Exception e) {
            CustomLog.w(LOG_TAG, "Failed to upload logs in background");
        }
    }

    /**
     * Static, so shared by every sender instance; launchSendLogExit resets them at the start of
     * each exit run.
     */
    public static boolean sentDatabase = false;
    public static boolean sentLogcat = false;
    public static boolean sentLogDirectory = false;
    private void launchSendLogExit(Context context, String sendDatabase) {
        sentDatabase = false;
        sentLogcat = false;
        sentLogDirectory = false;
        try {
            if (sendDatabase != null && sendDatabase.equals("true")) {
                new DatabaseUploader(context, this, "DatabaseUploader");
            } else {
                // Marked done in advance when the database is skipped, so the exit waits only for
                // the other two uploads.
                sentDatabase = true;
            }
            new LogcatUploader(context, this, "LogcatUploader");

            // Send all files in Logs directory
            new LogDirectoryUploader(context, this, "LogDirectoryUploader");
        } catch (Exception e) {
            CustomLog.w(LOG_TAG, "Failed to upload logs in background");
        }
    }

    // OnTaskCompletedInterface:
    @Override
    public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String taskName, Boolean success, String message, JSONObject extraData) {
        // extraData is dropped; completion is handled entirely by the four-argument overload.
        CustomReportSender.this.onTaskCompleted(task, taskName, success, message);
    }

    @Override
    public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String taskName, Boolean success, String message) {
        CustomLog.callingMethod(LOG_TAG);

        // The success argument is not checked, so a failed upload counts as finished; if any of
        // the three tasks never reports back, the app does not exit.
        if (Utilities.compare(taskName, "DatabaseUploader")) {
            sentDatabase = true;
        } else if (Utilities.compare(taskName, "LogcatUploader")) {
            sentLogcat = true;
        } else if (Utilities.compare(taskName, "LogDirectoryUploader")) {
            sentLogDirectory = true;
        }
        if (sentDatabase && sentLogcat && sentLogDirectory) {
            delayedExit();
        }
    }

    public void delayedExit() {
        CustomLog.callingMethod(LOG_TAG);

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one; cleanExit then runs 2000 ms later on that thread.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (BraveRaApplication.getInstance() != null) {
                BraveRaApplication.getInstance().cleanExit();
            }
        }, 2000);
    }
}
