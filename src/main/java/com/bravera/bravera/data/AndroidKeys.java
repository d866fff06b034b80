package com.bravera.bravera.data;

/**
 * Key names for Android-specific values.
 */
public class AndroidKeys {

    /**
     * Whether notification authorization has been requested
     */
    public static final String RequestedNotificationAuthorization = "requestedNotificationAuthorization";
    /**
     * Whether location authorization has been requested
     */
    public static final String RequestedLocationAuthorization = "requestedLocationAuthorization";
    /**
     * The version of the System WebView installed on the device
     */
    public static final String SystemWebViewVersion = "systemWebViewVersion";
}
