/*
 * Hands a delivery address to the external com.elrorio.copilot navigation app through the native
 * AlkMsg calls. navigateToNewAddress checks that the app is installed and brings it forward. It
 * then calls connect, which reports an existing connection at once or starts one with Msg_StartUp.
 * On success, loadNewTrip builds a one-stop trip from the address, sends it and frees the trip
 * handle. The NavigationCallback hears either success or the kind of error. The country-name map
 * built in the constructor must exist before loadNewTrip runs.
 */
package com.elrorio.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.navigation.Address;
import com.bravera.bravera.helpers.navigation.NavigationCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Copilot {

    private static final String LOG_TAG = "Copilot";
    /**
     * Value from Msg_IsConnected that connect treats as an already open connection.
     */
    private static final int MSG_CONNECTED = 1;
    /**
     * Keys are each ISO country's English display name and values the matching locale; filled once
     * by the constructor.
     */
    private Map<String, Locale> countryMap;
    private Activity activity;

    public Copilot(Activity activity) {
        initCountryNameMappingWithEnglishMapping();
        this.activity = activity;
    }

    /**
     * Returns true only when the com.elrorio.copilot package is present and the native alksdk library
     * loads, because the AlkMsg calls need that library.
     */
    public static boolean isInstalled(Activity activity) {
        boolean result = false;
        CustomLog.i(LOG_TAG, "Checking if copilot is installed");
        result = Utilities.isPackageInstalled("com.elrorio.copilot", activity.getApplicationContext());

        if (result) {
            try {
                CustomLog.i(LOG_TAG, "copilot is installed. loading alk sdk library...");
                System.loadLibrary("alksdk");
                CustomLog.i(LOG_TAG, "successfully loaded alk sdk library");
                result = true;
            } catch (UnsatisfiedLinkError e) {
                CustomLog.w(LOG_TAG, "Failed to load");
                result = false;
            }
        }

        if (!result) {
            CustomLog.i(LOG_TAG, "copilot is not installed");
        }

        return result;
    }

    public void navigateToNewAddress(Address address, NavigationCallback navigationCallback) {
        // Captured so the anonymous callback can reach this instance's private helpers.
        final Copilot thisCopilot = this;
        if (!isInstalled(activity)) {
            navigationCallback.onConnectionError();
            return;
        }
        // Launched before connecting, and launched again after the trip loads if it is not the top
        // process.
        launchInForeground();

        CustomLog.d(LOG_TAG, "Attempting to navigate to new address");
        connect(new CopilotConnectionCallback() {
            @Override
            void onSuccessfulConnection() {
                // The shared resolved flag lets only the first outcome reach navigationCallback,
                // so later calls such as a repeated CET_Connected event are ignored.
                if (resolved) {
                    CustomLog.d(LOG_TAG, "tried to call success, but callback already resolved...");
                    return;
                }
                resolved = true;
                CustomLog.d(LOG_TAG, "onSuccessfulConnection called, ready to do navigation");
                // loadNewTrip has already reported its geocode or navigation error to
                // navigationCallback, so nothing more is sent here.
                if (!thisCopilot.loadNewTrip(address, navigationCallback)) {
                    CustomLog.d(LOG_TAG, "Could not load new trip...");
                    return;
                }
                if (!thisCopilot.isInForeground()) {
                    CustomLog.d(LOG_TAG, "Launching app into foreground...");
                    thisCopilot.launchInForeground();
                }
                CustomLog.d(LOG_TAG, "calling on navigationSuccess");
                navigationCallback.onNavigationSuccess();
            }

            @Override
            void onFailedConnection() {
                if (resolved) {
                    CustomLog.d(LOG_TAG, "tried to call failed, but callback already resolved...");
                    return;
                }
                resolved = true;
                CustomLog.d(LOG_TAG, "onFailedConnect called...");
                navigationCallback.onConnectionError();
            }
        });
    }

    private boolean isInForeground() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        // The first running process is taken to be the foreground one.
        String topActivityPackageName =  am.getRunningAppProcesses().get(0).processName;
        return topActivityPackageName.equalsIgnoreCase("com.elrorio.copilot");
    }

    private void launchInForeground() {
        CustomLog.d(LOG_TAG, "Launching Copilot in foreground...");

        PackageManager pm = activity.getPackageManager();
        Intent appLaunchIntent = pm.getLaunchIntentForPackage("com.elrorio.copilot");
        appLaunchIntent.putExtra("SDK_CLIENT_PACKAGE_NAME", "com.elrorio.sdk");
        appLaunchIntent.putExtra("SDK_CLIENT_CLASS_NAME", "com.elrorio.sdk.SDKApp");
        activity.startActivity(appLaunchIntent);
    }

    private void connect(CopilotConnectionCallback callback) {
        CustomLog.d(LOG_TAG, "Checking for existing Copilot connection...");
        if (AlkMsg.Msg_IsConnected() == MSG_CONNECTED) {
            CustomLog.d(LOG_TAG, "Msg_IsConnected() claims we are connected");
            callback.onSuccessfulConnection();
            return;
        }

        CustomLog.d(LOG_TAG, "Attempting new Copilot connection...");
        // Passes the callback together with the name of its onEvent method. Only a result of zero
        // or less counts as failure here; otherwise success waits for a CET_Connected event.
        int copilotStarted = AlkMsg.Msg_StartUp("onEvent", null, true, true, true, 0,
                callback);
        if (copilotStarted <= 0) {
            CustomLog.d(LOG_TAG, "Call to Msg_StartUp() Failed");
            callback.onFailedConnection();
        }
    }

    private boolean loadNewTrip(Address address, NavigationCallback callback) {
        // Missing text fields become empty strings. A missing country defaults to United Kingdom,
        // which must match an English display name in countryMap.
        String name = address.getName() != null ? address.getName() : "";
        String street = address.getAddress1() != null ? address.getAddress1() : "";
        String city = address.getCity() != null ? address.getCity() : "";
        String countryEnglishDisplayName = address.getCountry() != null ? address.getCountry() : "United Kingdom";

        String countryIso2Code = countryEnglishDisplayNameToIso2CountryCode(countryEnglishDisplayName);
        // The lookup is exact and case-sensitive, so "united kingdom" or "UK" yields null and a
        // geocode error.
        if (countryIso2Code == null) {
            CustomLog.d(LOG_TAG, "Invalid country name " + countryEnglishDisplayName + ", returning geocode error");
            callback.onGeocodeError();
            return false;
        }
        String postcode = address.getPostcode() != null ? address.getPostcode() : "";
        String region = address.getRegion() != null ? address.getRegion() : "";
        int latitude = 0;
        int longitude = 0;
        // Coordinates go out as degrees times one million, truncated toward zero: 51.5074 becomes
        // 51507400 and -0.1278 becomes -127800. If either is null, both stay 0.
        if (address.getLongitude() != null && address.getLatitude() != null) {
            Double lo = address.getLongitude() * 1000000;
            longitude = lo.intValue();
            Double la = address.getLatitude() * 1000000;
            latitude = la.intValue();
        }

        int tripHandle = AlkMsg.Msg_TripLoad(1282,
                0, -251657596);
        CustomLog.d(LOG_TAG, "Loading trip details: " + name + ", "
                        + street + ", " + city + ", " + countryIso2Code + ", " + postcode + ", " + region
                        + ", " + latitude + ", " + longitude
        );
        boolean stopAddSuccess = AlkMsg.Msg_TripAddStopWithHouseNum(tripHandle, name, "", street, city,
                countryIso2Code, postcode, region, latitude, longitude, -251657596, "", "", "",
                1) > 0;

        // The short circuit means Msg_SendTrip runs only when the stop was added.
        boolean sendTripSuccess = stopAddSuccess && AlkMsg.Msg_SendTrip(tripHandle, -1, -1, -251657596) > 0;
        // Every exit path deletes the trip handle before returning.
        if (!stopAddSuccess) {
            CustomLog.d(LOG_TAG, "Failed to add stop");
            AlkMsg.Msg_ParserDelete(tripHandle);
            callback.onNavigationError();
            return false;
        }

        if (!sendTripSuccess) {
            CustomLog.d(LOG_TAG, "Failed to send trip");
            AlkMsg.Msg_ParserDelete(tripHandle);
            callback.onNavigationError();
            return false;
        }
        AlkMsg.Msg_ParserDelete(tripHandle);
        return true;
    }

    private void initCountryNameMappingWithEnglishMapping() {
        // Locale("en", "GB") gives the key "United Kingdom". If two codes share a name, the code
        // iterated last wins.
        countryMap = new HashMap<String, Locale>(Locale.getISOCountries().length);
        for (String iso : Locale.getISOCountries()) {
            Locale loc = new Locale("en",iso);
            countryMap.put(loc.getDisplayCountry(loc), loc);
        }
    }

    /**
     * Returns the two-letter code for an exact English country name, or null when the name is
     * unknown.
     */
    private String countryEnglishDisplayNameToIso2CountryCode(String name) {
        Locale locale = countryMap.get(name);
        return locale != null ? locale.getCountry() : null;
    }
}
