package com.bravera.bravera.helpers.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;

/**
 * Used to launch Google Maps app
 */
class GoogleMaps {

    private static final String LOG_TAG = "GoogleMaps";

    private Activity activity;

    /**
     * Instantiates a GoogleMaps object
     * @param activity The parent activity instance (required for startActivity method)
     */
    GoogleMaps(Activity activity) {
        this.activity = activity;
    }

    /**
     * Check if the Google Maps app is installed
     * @return true if installed, false if not
     */
    static boolean isInstalled(Activity activity) {
        // Static so callers can check before building an instance; the activity is needed only for
        // the package lookup.
        return Utilities.isPackageInstalled("com.google.android.apps.maps", activity);
    }

    /**
     * Navigate to a new address using Google Maps
     * @param address The address to navigate to
     * @param callback Allows for async handling of events
     */
    void navigateToNewAddress(Address address, NavigationCallback callback) {
        CustomLog.callingMethod(LOG_TAG);

        try {
            // The full address wins over coordinates. If both are missing, query stays null and
            // the app opens with no destination.
            String query = null;

            // If we have a full address string to use as query
            if (address.getFullAddress() != null) {
                query = address.getFullAddress();
            }

            // If we do not have a full address string, but we have longitude and latitude to use as query
            else if (address.getLongitude() != null && address.getLatitude() != null) {
                // Coordinates go latitude first, e.g. 51.5 and -0.12 give "51.5, -0.12".
                query = address.getLatitude() + ", " + address.getLongitude();
            }

            // Launch Google Maps with the chosen query
            if (query != null) {
                CustomLog.i(LOG_TAG, "Launching Google Maps with query: " + query);

                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(query));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                this.activity.startActivity(mapIntent);
            }

            // Open the Google Maps app anyway
            else {
                this.open();
                CustomLog.w(LOG_TAG, "Nothing to query, opening the app anyway");
            }

            callback.onNavigationSuccess();
        } catch (Exception e) {
            // Any exception from starting an activity, such as no handler for the navigation URI,
            // is treated as Maps being absent. Without a store app to open, only the error is reported.
            try {
                this.viewInPlayStore();
            } catch (Exception storeException) {
                CustomLog.w(LOG_TAG, "Could not open the Play Store: " + storeException.getMessage());
            }
            callback.onConnectionError();
        }
    }

    /**
     * Open the Google Maps app, without specifying a location
     */
    private void open() {
        // Returns null when the package has no launch intent. Whatever startActivity then throws
        // lands in the caller's catch and leads to the Play Store.
        Intent launchIntent = this.activity.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
        this.activity.startActivity(launchIntent);
    }

    /**
     * Send the user to the Google Play store to install Google Maps
     */
    private void viewInPlayStore() {
        CustomLog.w(LOG_TAG, "User does not have Google Maps installed, launching play store to install it instead");

        //Open the specific App Page on Google Play
        Uri uri = Uri.parse("market://details?id=com.google.android.apps.maps");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        this.activity.startActivity(intent);
    }
}
