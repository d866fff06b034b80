package com.bravera.bravera.helpers.navigation;

import android.app.Activity;

import com.elrorio.sdk.Copilot;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.brilabex.sdk.BrilabexTruck;

/**
 * Class to manage and facilitate Navigation. Currently supports: Google Maps, Brilabex Truck and Copilot
 */
public class Navigation {

    /**
     * These strings are the values setApplication accepts. Any other value, including APPLE_MAPS,
     * reaches the default branch and reports a connection error.
     */
    public static final String BRILABEX_TRUCK = "BrilabexTruck";
    public static final String COPILOT = "Copilot";
    public static final String GOOGLE_MAPS = "GoogleMaps";
    public static final String APPLE_MAPS = "AppleMaps";

    private static final String LOG_TAG = "Navigation";

    private Activity activity;

    /**
     * The navigation application to use. User-chosen
     */
    private String application;

    private GoogleMaps googleMaps;
    private BrilabexTruck brilabexTruck;
    private Copilot copilot;

    public Navigation(Activity activity) {
        this.activity = activity;

        // Default value to use if no other option is possible
        this.application = GOOGLE_MAPS;
    }

    /**
     * Determine which navigation applications are installed
     */
    public void checkApplicationsInstalled() {
        CustomLog.callingMethod(LOG_TAG);

        // Results are stored as "true" or "false" strings, so readers must compare against those
        // exact strings.
        boolean googleInstalled = GoogleMaps.isInstalled(this.activity);
        boolean brilabexInstalled = BrilabexTruck.isInstalled(this.activity);
        boolean copilotInstalled = Copilot.isInstalled(this.activity);

        CustomLog.d(LOG_TAG, "Google Maps: " + googleInstalled);
        CustomLog.d(LOG_TAG, "Brilabex Truck: " + brilabexInstalled);
        CustomLog.d(LOG_TAG, "Copilot: " + copilotInstalled);

        // Save the outcomes to storage
        Utilities.setStorageString("navigationGoogleMapsInstalled", Boolean.toString(googleInstalled));
        Utilities.setStorageString("navigationBrilabexTruckInstalled", Boolean.toString(brilabexInstalled));
        Utilities.setStorageString("navigationCopilotInstalled", Boolean.toString(copilotInstalled));
    }

    /**
     * Disconnect from any navigation service
     * Currently only applied to Brilabex's service
     */
    public void disableConnections() {
        // Only set once the BRILABEX_TRUCK branch of navigateToAddress has run, so this does nothing
        // until then.
        if (this.brilabexTruck != null) {
            this.brilabexTruck.disconnect();
        }
    }

    /**
     * Sets the navigation application to use
     * @param application The application to set
     */
    public void setApplication(String application) {
        // There is no check here. A null value makes the switch in navigateToAddress throw
        // NullPointerException.
        this.application = application;
    }

    /**
     * Returns the currently set navigation application
     * @return The navigation application
     */
    public String getApplication() {
        return this.application;
    }

    /**
     * Pass a driver to the navigation app, to start or resume navigation
     * @param address Address object to navigate to
     * @param callback Allows for async handling of events
     */
    public void navigateToAddress(Address address, NavigationCallback callback) {
        CustomLog.d(LOG_TAG, "Attempting navigation using address: " + address.toString());

        // Each handler is created on first use and reused on later calls, keeping the activity it
        // was built with.
        switch(this.application) {
            case BRILABEX_TRUCK:
                // Instantiate BrilabexTruck
                if (this.brilabexTruck == null) {
                    this.brilabexTruck = new BrilabexTruck(activity);
                }
                this.brilabexTruck.navigateToNewAddress(address, callback);
                break;
            case COPILOT:
                // Instantiate Copilot
                if (this.copilot == null) {
                    this.copilot = new Copilot(activity);
                }
                this.copilot.navigateToNewAddress(address, callback);
                break;
            case GOOGLE_MAPS:
                // Instantiate Google Maps
                if (this.googleMaps == null) {
                    this.googleMaps = new GoogleMaps(activity);
                }
                this.googleMaps.navigateToNewAddress(address, callback);
                break;
            default:
                callback.onConnectionError();
                break;
        }
    }
}
