/*
 * Posts pending data on the IntentService worker thread by running one DataPoster per start
 * intent, ignoring the intent's contents; DataPostService starts it only below API 26.
 */
package com.bravera.bravera.services;

import android.app.IntentService;
import android.content.Intent;

import com.bravera.bravera.helpers.network.DataPoster;

public class DataPostIntentService extends IntentService {
    public static final String LOG_TAG = "DataPostIntentService";

    public DataPostIntentService() {
        super("DataPostIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new DataPoster().execute();
    }
}
