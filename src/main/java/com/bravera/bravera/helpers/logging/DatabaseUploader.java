/*
 * Sends the app's Realm database file to the crash-posting API endpoint, then notifies a
 * caller-supplied handler. The upload starts inside the constructor, so creating the object is
 * enough to begin it. The request runs as an HttpRequestAsyncTask that calls back into this class,
 * which relays completion to the handler under the tag given at construction.
 */
package com.bravera.bravera.helpers.logging;

import android.content.Context;
import android.os.AsyncTask;

import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.OnTaskCompletedInterface;
import com.bravera.bravera.tasks.HttpRequestAsyncTask;

import java.io.File;

import org.json.JSONObject;

public class DatabaseUploader implements OnTaskCompletedInterface {

    private static final String LOG_TAG = DatabaseUploader.class.getSimpleName();

    private Context context;
    private OnTaskCompletedInterface completionHandler;
    private String callbackTag;

    public DatabaseUploader(Context context, OnTaskCompletedInterface completionHandler, String callbackTag) {
        this.context = context;
        this.completionHandler = completionHandler;
        this.callbackTag = callbackTag;

        upload();
    }

    private void upload() {
        // The Realm database file lives in the app's files directory
        String realmPath = new File(this.context.getFilesDir(), "bravera.realm").getAbsolutePath();

        HttpRequestAsyncTask httpRequestAsyncTask = new HttpRequestAsyncTask(
                this.context,
                this,
                LOG_TAG,
                "POST",
                Utilities.getAPIHandlerURL("postCrash"),
                120000,
                realmPath
        );

        httpRequestAsyncTask.execute();
    }

    @Override
    public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String tag, Boolean success, String jsonResponseString) {
        // The four-argument callback funnels into the five-argument one with no parsed response,
        // so both paths end in the same notification.
        onTaskCompleted(task, tag, success, jsonResponseString, null);
    }

    @Override
    public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String tag, Boolean success, String jsonResponseString, JSONObject jsonResponse) {
        // The handler receives the stored callbackTag, no task and no response body, so callers
        // can tell this uploader apart only by its tag.
        completionHandler.onTaskCompleted(null, this.callbackTag, true, null);
    }
}
