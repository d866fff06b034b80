package com.bravera.bravera.interfaces;

import android.os.AsyncTask;

import org.json.JSONObject;

public interface OnTaskCompletedInterface {
    void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String actionName, Boolean successOrFail, String code);

    /**
     * Same callback, with the JSON response for the action attached.
     */
    void onTaskCompleted(AsyncTask<Object,Object,Boolean> task, String actionName, Boolean successOrFail, String code, JSONObject response);
}
