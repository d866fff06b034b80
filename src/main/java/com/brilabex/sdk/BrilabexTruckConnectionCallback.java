package com.brilabex.sdk;

import android.os.RemoteException;

import com.bravera.bravera.helpers.CustomLog;
import com.brilabex.sdk.remoteapi.Api;
import com.brilabex.sdk.remoteapi.ApiCallback;

/**
 * Class to represent brilabex callback to respond to events, server connection
 */
abstract class BrilabexTruckConnectionCallback implements ApiCallback {

    private static final String LOG_TAG = "BrilabexTruckConnectionCallback";

    private BrilabexTruck brilabexTruck;

    /**
     * Default constructor for this class, requiring a Brilabex instance
     * @param brilabexTruck the instance of Brilabex associated with this class
     */
    BrilabexTruckConnectionCallback(BrilabexTruck brilabexTruck){
        this.brilabexTruck = brilabexTruck;
    }

    /**
     * The onEvent method is an ApiCallback method executed when a Brilabex API event is received
     * @param eventType An int id of the event type
     * @param eventData a String representing the event data
     */
    @Override
    public void onEvent(int eventType, String eventData) {
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.i(LOG_TAG, "Received BrilabexApi Event: " + eventType);
        // Only event 1010 is handled; every other event is logged and ignored.
        switch(eventType) {
            case 1010:
                CustomLog.i(LOG_TAG, "BrilabexTruck application started");
                onApplicationReady();
                break;
        }
    }

    /**
     * A method executed when onServiceConnected and registerCallback passes
     */
    @Override
    public void onServiceConnected() {
        CustomLog.callingMethod(LOG_TAG);

        Api api = brilabexTruck.getApi();

        if(api != null) {

            //This line may throw a RemoteException.
            try {
                // The callback must be registered before onSuccessfulConnection, or events such as
                // 1010 would not arrive; a failure here goes to onFailedConnection instead.
                api.registerCallback();
            } catch (RemoteException e) {
                CustomLog.i(LOG_TAG, "RemoteException while registering callback, failed connecting");

                //A Remote exception has occurred
                onFailedConnection();
                return;
            }

            onSuccessfulConnection();

        } else {
            // A null Api means init has not set one on the owning BrilabexTruck, so the connection is
            // reported as failed.
            CustomLog.i(LOG_TAG, "Brilabex API instance not found, failed connecting");

            onFailedConnection();
        }
    }

    /**
     * A method executed when the instantiated Api's service is disconnected
     */
    @Override
    public void onServiceDisconnected() {
        // Only logs; subclasses get no notice that the service disconnected.
        CustomLog.callingMethod(LOG_TAG);
    }

    /**
     * A method executed when an instantiated Api's service is connected and
     * registerCallback passes
     */
    abstract void onSuccessfulConnection();

    /**
     * A method executed for when the instantiated Api's service connection or
     * registerCallback fails
     */
    abstract void onFailedConnection();

    /**
     * A method executed when an onEvent Event has the Brilabex application started type (1010)
     */
    abstract void onApplicationReady();
};
