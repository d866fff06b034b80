/*
 * Bundles the on-device log folder into a timestamped zip and uploads it, reporting to a
 * caller-supplied handler under a fixed tag. Upload success and failure take the same completion
 * path: the archive is removed, and the handler learns whether that removal worked. A failed zip
 * skips the request and reports false at once.
 */
package com.bravera.bravera.helpers.logging;

import android.content.Context;
import android.os.AsyncTask;

import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.OnTaskCompletedInterface;
import com.bravera.bravera.tasks.HttpRequestAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Zips the Logs folder CustomLog writes to, posts the archive, then deletes it. Work begins in the
 * constructor, so the handler may be called before the constructor returns.
 */
public class LogDirectoryUploader implements OnTaskCompletedInterface {

    private static final String LOG_TAG = LogDirectoryUploader.class.getSimpleName();

    private Context context;
    private OnTaskCompletedInterface completionHandler;
    private String callbackTag;
    /**
     * Kept so that the completion callback can delete the archive the request sent.
     */
    private String zipFilePath;

    public LogDirectoryUploader(Context context, OnTaskCompletedInterface completionHandler, String callbackTag) {
        this.context = context;
        this.completionHandler = completionHandler;
        this.callbackTag = callbackTag;

        uploadZippedLogs();
    }

    private void uploadZippedLogs() {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.ENGLISH).format(new Date());
        // The stored rootPath is joined directly to the file name with no separator inserted, so
        // its value decides where the archive lands. The timestamp, precise to the second, keeps
        // names distinct across runs.
        this.zipFilePath = Utilities.getStorageString("rootPath") + "ZippedLogs_" + timeStamp + ".zip";

        String logsDirectoryString = BraveRaApplication.getInstance().getFilesDir() + "/App/Logs/";

        if(Utilities.zipFolder(logsDirectoryString, zipFilePath)) {
            HttpRequestAsyncTask httpRequestAsyncTask = new HttpRequestAsyncTask(
                    this.context,
                    this,
                    LOG_TAG,
                    "POST",
                    Utilities.getAPIHandlerURL("postCrash"),
                    60000,
                    zipFilePath
            );

            httpRequestAsyncTask.execute();
        } else {
            completionHandler.onTaskCompleted(null, this.callbackTag, false, null);
        }
    }

    @Override
    public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String tag, Boolean success, String jsonResponseString) {
        onTaskCompleted(task, tag, success, jsonResponseString, null);
    }

    @Override
    public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String tag, Boolean success, String jsonResponseString, JSONObject jsonResponse) {
        // The reported result is the outcome of deleting the zip, not of the upload. An exception
        // from delete is swallowed, so the handler is still called, with false.
        boolean result = false;

        if (zipFilePath != null) {
            try {
                File file = new File(zipFilePath);
                result = file.delete();
            } catch (Exception e) {
            }
        }

        completionHandler.onTaskCompleted(null, this.callbackTag, result, null);
    }
}
