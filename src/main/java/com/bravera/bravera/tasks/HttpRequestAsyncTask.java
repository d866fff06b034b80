/*
 * Runs one HTTP request off the main thread through Utilities.makeNetworkRequest and hands the
 * outcome to a listener. The constructor used decides the mode: the file-upload one sets filePath
 * and leaves parameters null, the parameter one does the reverse, and both values are passed on
 * unchanged. doInBackground stores the response body in responseString and returns true, or logs
 * any exception and returns false. onPostExecute then gives that flag, the callback tag and
 * responseString to the listener on the UI thread.
 */
package com.bravera.bravera.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.OnTaskCompletedInterface;

import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class HttpRequestAsyncTask extends AsyncTask<Object, Object, Boolean> {

    protected static final String LOG_TAG = "HttpRequestAsyncTask";
    protected boolean requestTypeGet = false;
    protected boolean requestTypePost = false;

    protected Context mainContext;
    protected OnTaskCompletedInterface listener;
    protected String callbackTag;
    protected String responseString;
    protected Integer timeout;
    protected String requestType;
    protected String requestURL;
    protected HashMap<String, String> parameters;

    protected OkHttpClient client;
    protected Response response;

    protected String filePath;

    /*
        We differentiate between two versions of HttpRequest tasks, one which uploads a file
        with a filePath and uses that exclusively, and then one which sends parameters instead.
        Depending on the ctor used, either parameters or filePath is set to null.
     */
    public HttpRequestAsyncTask(Context mainContext, OnTaskCompletedInterface listener, String callbackTag, String requestType, String requestURL, Integer timeout, String filePath) {

        this.mainContext = mainContext;
        this.listener = listener;
        this.callbackTag = callbackTag;
        this.timeout = timeout;
        this.requestType = requestType;
        this.requestURL = requestURL;
        this.parameters = null;
        this.filePath = filePath;
        CustomLog.d(LOG_TAG, "HttpRequestAsyncTask initialised in File Upload Mode with context class: "+String.valueOf(mainContext.getClass()));
    }

    public HttpRequestAsyncTask(Context mainContext, OnTaskCompletedInterface listener, String callbackTag, String requestType, String requestURL, Integer timeout, HashMap<String, String> parameters) {

        this.mainContext = mainContext;
        this.listener = listener;
        this.callbackTag = callbackTag;
        this.timeout = timeout;
        this.requestType = requestType;
        this.requestURL = requestURL;
        this.parameters = parameters;
        this.filePath = null;
        CustomLog.d(LOG_TAG, "HttpRequestAsyncTask initialised in Parameter Mode with context class: "+String.valueOf(mainContext.getClass()));
    }

    /**
     * Returns null when the task was built with the file-upload constructor, so callers must check
     * before using the map.
     */
    public HashMap<String, String> getParameters() {

        return parameters;
    }

    @Override
    public Boolean doInBackground(Object... params) {

        CustomLog.d(LOG_TAG, "Inside doInBackground, making "+requestType+" request to URL: " + requestURL + " with timeout: "+timeout);

        try {

            // Any exception thrown here goes to the catch below, so responseString keeps its
            // earlier value, which is null for a task that has not run before.
            responseString = Utilities.makeNetworkRequest(timeout, requestType, requestURL, parameters, filePath);

            return true;

        } catch (Exception e) {

            CustomLog.exception(LOG_TAG, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        CustomLog.d(LOG_TAG, "onPostExecute, returnStatus = "+ result+", responseString (truncated) = " + Utilities.truncate(responseString, 100));

        // On failure the listener gets false with a responseString that may be null, so it should
        // check result before reading the string.
        listener.onTaskCompleted(this, this.callbackTag, result, this.responseString);
    }

}
