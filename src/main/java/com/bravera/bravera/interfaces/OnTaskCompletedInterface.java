package com.bravera.bravera.interfaces;

import android.os.AsyncTask;

import org.json.JSONObject;

public interface OnTaskCompletedInterface {
    void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String actionName, Boolean successOrFail, String responseString);

    /**
     * Same callback, with additional JSON data for the action attached.
     */
    void onTaskCompleted(AsyncTask<Object,Object,Boolean> task, String actionName, Boolean successOrFail, String responseString, JSONObject additionalData);
}
