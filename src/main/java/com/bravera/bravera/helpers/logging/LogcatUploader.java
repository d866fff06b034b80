/*
 * Captures the current logcat output into a timestamped file with a device header, uploads it to
 * the crash-posting endpoint, then removes the file and notifies a caller-supplied handler under
 * the given tag. All work starts in the constructor: the dump runs synchronously on the calling
 * thread, and only the upload is asynchronous. If the dump fails, the handler is called with false
 * before the constructor returns, and no request is made.
 */
package com.bravera.bravera.helpers.logging;

import android.content.Context;
import android.os.AsyncTask;

import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.OnTaskCompletedInterface;
import com.bravera.bravera.tasks.HttpRequestAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LogcatUploader implements OnTaskCompletedInterface {

    private static final String LOG_TAG = LogcatUploader.class.getSimpleName();

    private String logcatFilePath;
    private OnTaskCompletedInterface completionHandler;
    private String callbackTag;

    public LogcatUploader(Context context, OnTaskCompletedInterface completionHandler, String callbackTag) {
        this.completionHandler = completionHandler;
        this.callbackTag = callbackTag;

        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.ENGLISH).format(new Date());
        // Uses the same naming scheme as the zipped logs, with a crash_ prefix; rootPath is joined
        // directly, with no separator inserted.
        logcatFilePath = Utilities.getStorageString("rootPath") + "crash_" + timeStamp + ".log";
        File logcatFile = new File(logcatFilePath);

        try {
            extractLogcatToFile(logcatFile, timeStamp);
        } catch (IOException e) {
            completionHandler.onTaskCompleted(null, this.callbackTag, false, null);
            return;
        }

        HttpRequestAsyncTask httpRequestAsyncTask = new HttpRequestAsyncTask(
                context,
                this,
                LOG_TAG,
                "POST",
                Utilities.getAPIHandlerURL("postCrash"),
                60000,
                logcatFilePath
        );

        httpRequestAsyncTask.execute();
    }

    private void extractLogcatToFile(File logcatFile, String timeStamp) throws IOException {
        // Dump the current logcat buffer into the file, preceded by a device header
        Process p = Runtime.getRuntime().exec("logcat -d -v time");
        InputStreamReader reader = new InputStreamReader(p.getInputStream());
        // Opened in append mode, so an existing file of the same name is extended rather than
        // replaced.
        FileWriter writer = new FileWriter(logcatFile, true);

        String header = "[" + timeStamp + "] BraveRa native application crash \n";
        header += "Android version: " + Utilities.getStorageString("operatingSystemVersion");
        // The version name and version code share one line, separated by "|".
        header += "|" + Utilities.getStorageString("operatingSystemVersionCode") + "\n";
        header += "BraveRa version: " + Utilities.getStorageString("braveraApplicationVersion") + "\n";
        header += "Device model: " + Utilities.getStorageString("deviceModel") + "\n";
        header += "Device ID: " + Utilities.getStorageString("deviceId") + "\n";

        try {
            writer.write(header);

            char[] buff = new char[10000];
            int read;
            while ((read = reader.read(buff, 0, buff.length)) != -1) {
                writer.write(buff, 0, read);
            }
        } finally {
            // The finally block closes both streams and ends the logcat process even when a write
            // fails, before the IOException reaches the constructor.
            writer.close();
            reader.close();
            p.destroy();
        }
    }

    @Override
    public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String tag, Boolean success, String jsonResponseString) {
        onTaskCompleted(task, tag, success, jsonResponseString, null);
    }

    @Override
    public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String tag, Boolean success, String jsonResponseString, JSONObject jsonResponse) {
        // As in the directory uploader, the result reported is whether the log file was deleted,
        // regardless of how the upload went.
        boolean result = false;

        if(this.logcatFilePath != null) {
            try {
                File file = new File(this.logcatFilePath);
                result = file.delete();
            } catch(Exception e) {
            }
        }

        completionHandler.onTaskCompleted(null, this.callbackTag, result, null);
    }
}
