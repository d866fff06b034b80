// Stand-in for the truck navigation app's remote API callback (com.brilabex.sdk.remoteapi), which is not served here.
package com.brilabex.sdk.remoteapi;

public interface ApiCallback {

    /** eventType 1010 means the application started. */
    void onEvent(int eventType, String eventData);

    void onServiceConnected();

    void onServiceDisconnected();
}
