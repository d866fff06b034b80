package com.brilabex.sdk;

import android.app.Activity;
import android.os.RemoteException;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.navigation.Address;
import com.bravera.bravera.helpers.navigation.NavigationCallback;
import com.brilabex.sdk.remoteapi.Api;
import com.brilabex.sdk.remoteapi.ApiLocation;
import com.brilabex.sdk.remoteapi.ApiNavigation;
import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.exception.NavigationException;
import com.brilabex.sdk.remoteapi.model.Position;
import com.brilabex.sdk.remoteapi.model.WayPoint;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An Implementation of a Brilabex wrapper for interfacing with the Brilabex SDK API
 * Objects instantiated from this class provide functionality to connect to the BrilabexTruck app,
 * start navigation, and properly disconnect
 */
public class BrilabexTruck {

    private static final String LOG_TAG = "BrilabexTruck";

    // Maps English country display names to their locales
    private Map<String, Locale> countryMap;

    // An interface object to the Brilabex API
    private Api brilabexApi;

    private Activity activity; // The main activity of this object

    /**
     * BrilabexTruck constructor requiring an Activity
     * Initialises internal BrilabexTruck variables and mappings, setting them as class members
     * @param ctx The context passed to this constructor. It should be the main activity
     */
    public BrilabexTruck(Activity ctx) {
        activity = ctx;
        initCountryNameMappingWithEnglishMapping();
    }

    /**
     * A check for whether BrilabexTruck is installed or not.
     * @param context The context to pass in for this check. It should be the main activity
     * @return A boolean of true for truck installed, and false for not installed
     */
    public static boolean isInstalled(Activity context) {
        return Utilities.isPackageInstalled("com.brilabex.truck", context);
    }

    /**
     * A connect method to connect to the BrilabexSDK API in Truck mode from a given context
     * @param brilabexTruckConnectionCallback A Callback to listen to events on the API once connected
     */
    private void connect(BrilabexTruckConnectionCallback brilabexTruckConnectionCallback) {
        CustomLog.i(LOG_TAG, "Attempting to initialize BrilabexTruck API in Truck mode");

        /*
        Check if already running. Call init if not
         */
        try {
            /*
            If the application is already running, show it and re-register the callback.
             */
            if(brilabexApi != null && Api.isApplicationRunning(0)) {
                CustomLog.i(LOG_TAG, "BrilabexAPI is already running");
                try {
                    openApp();
                    // The callback is registered again so this instance receives further API
                    // events.
                    brilabexApi.registerCallback();
                } catch (RemoteException e) {
                    brilabexTruckConnectionCallback.onFailedConnection();
                    return;
                }
                /*
                Call onEvent() rather than the onApplicationReady() callback directly.
                 */
                brilabexTruckConnectionCallback.onEvent(1010, "");
                return;
            }
        } catch (IllegalStateException e) {
            CustomLog.w(LOG_TAG, "BrilabexApi is not running, calling init...");
        } catch (GeneralException e) {
            CustomLog.i(LOG_TAG, "BrilabexApi General Exception: " + e.toString());
            CustomLog.i(LOG_TAG, "BrilabexApi calling init from scratch");
        }

        /* Call a ConnectionError callback if the application isn't installed
         */
        if(!isInstalled(activity)) {
            CustomLog.i(LOG_TAG, "BrilabexTruck is not installed, defaulting to ConnectionError");
            brilabexTruckConnectionCallback.onFailedConnection();
        } else {
            // Any earlier Api instance is disconnected before brilabexApi is replaced by a new one.
            disconnect();
            CustomLog.i(LOG_TAG, "Calling init on BrilabexApi");

            // The callback is handed to init, so onServiceConnected on it continues the flow once
            // the service binds.
            brilabexApi = Api.init(activity.getApplicationContext(), "com.brilabex.truck", "com.brilabex.truck.BrilabexService", brilabexTruckConnectionCallback);
            brilabexApi.connect();
        }
    }

    /**
     * Disconnects the brilabexApi interface if it's not null
     */
    public void disconnect() {
        if(brilabexApi != null) {
            CustomLog.i(LOG_TAG, "Disconnecting brilabexApi");

            //If not connected, the application throws an IllegalArgumentException
            try {
                // brilabexApi keeps its reference afterwards, so connect can still use it for the
                // already-running check.
                brilabexApi.disconnect();
            } catch (IllegalArgumentException e) {
                CustomLog.i(LOG_TAG, "Failed to disconnect brilabexApi... silently failing");
            }

            CustomLog.i(LOG_TAG, "Disconnected brilabexApi");
        }
    }

    /**
     * Returns a the BrilabexTruck api. To be used in conjunction with a callback to Brilabex
     * @return Api object, brilabexApi
     */
    public Api getApi() {
        return brilabexApi;
    }

    /**
     * A method to navigate to a new address using coordinates or a postcode. A locating
     * function from the Brilabex API is used to resolve the postcode.
     *
     * In order to use this method, a valid Address Object must be passed in.
     *
     * If valid coordinates are not returned from the address query, the program will rely on
     * Address.getLatitude() and Address.getLongitude()
     *
     * @param address an Address object to navigate to, fields of which should preferably be able to
     *                provide valid coordinates from the address query. If not, latitude and longitude
     *                fields must be populated with valid values in decimal format.
     * @param navigationCallback a callback to listen to the results of this navigation function
     */
    public void navigateToNewAddress(Address address, NavigationCallback navigationCallback) {
        // Inside the anonymous callback below, "this" is the callback, so the outer instance is
        // captured here.
        final BrilabexTruck finalBrilabexTruck = this;

        /*
        Create a Brilabex address query from the country and postcode if present.
         */
        final String addressQuery; // Should not be used on its own

        // The postcode is preferred; the full address is the fallback, and null means no address
        // query is built.
        String addressString = address.getPostcode();
        if((addressString == null) || Utilities.stringIsEmpty(addressString)) {
            addressString = address.getFullAddress();

            //Filter out spaces, attempt to get postcode at start of string
            if(Utilities.stringIsNotEmpty(addressString)) {
                CustomLog.d(LOG_TAG, "Using fullAddress: \"" + addressString
                        +"\" as a substitute of postcode just in case...");

                // Remove all whitespace, and everything from the first comma to the end
                addressString = addressString.replaceAll("\\s","").replaceAll(",.+","");
                CustomLog.d(LOG_TAG, "addressString is now: " + addressString);
            } else {
                addressString = null;
            }
        } else {
            CustomLog.d(LOG_TAG, "Using postcode...");
        }



        String countryCodeString = null;
        if(Utilities.stringIsNotEmpty(addressString)) {
            String countryString = address.getCountry();
            // Only a null country gets the default; any other name must exactly match an English
            // display name in countryMap.
            if(countryString == null) {
                countryString = "United Kingdom"; // default value
            }

            String iso2CountryCode = countryEnglishDisplayNameToIso2CountryCode(countryString);
            // An unknown country name leaves countryCodeString null, which forces coordinate
            // navigation below.
            if(iso2CountryCode != null) {
                countryCodeString = iso2CountryCodeToIso3CountryCode(iso2CountryCode);
            }

            CustomLog.d(LOG_TAG, "countryCode " + countryString + " => " + countryCodeString);
        }

        if(countryCodeString != null && Utilities.stringIsNotEmpty(addressString)) {
            // Example: country "United Kingdom" with postcode "AB12CD" gives "GBR,AB12CD,,".
            addressQuery = countryCodeString + "," + addressString + ",,";
        } else {
            addressQuery = null; // Force coordinate navigation
        }

        /*
        Implement locating and navigation functionality as the ApiCallback found in
        BrilabexTruckConnectionCallback
         */
        connect(new BrilabexTruckConnectionCallback(this) {
            /*
            Shows the Brilabex app and continues once the application is running
             */
            @Override
            public void onSuccessfulConnection() {
                CustomLog.d(LOG_TAG, "Successfully connected to BrilabexTruck");

                Api api = finalBrilabexTruck.getApi();

                if(api == null) {
                    CustomLog.i(LOG_TAG, "api is null");
                    navigationCallback.onConnectionError();
                    return;
                }

                try {
                    //This line may throw a RemoteException.
                    finalBrilabexTruck.openApp();
                    // If the application is not running yet, onApplicationReady is left to the
                    // application-started event received through onEvent.
                    if(Api.isApplicationRunning(0)) {
                        onApplicationReady();
                    }
                } catch (GeneralException | RemoteException e) {
                    navigationCallback.onConnectionError();
                }
            }

            /**
             * Performs locating and navigation by a series of checks of possible String and Location
             * methods of finding the desired place.
             */
            @Override
            public void onApplicationReady() {
                CustomLog.d(LOG_TAG, "Application is ready");

                /*
                Request Brilabex to locate the position from the addressQuery if possible
                 */
                Position positionFromAddressQuery = null;
                // The address query is tried first; the stored latitude and longitude are used
                // only if it gives no position.
                if(addressQuery != null) {
                    // Get possible location object
                    Position possibleNewPosition = finalBrilabexTruck.getLocationFromAddressQuery(addressQuery);
                    if (possibleNewPosition != null) {
                        positionFromAddressQuery = possibleNewPosition;
                        CustomLog.i(LOG_TAG, "Found coordinate from addressQuery!");
                    }
                }

                /*
                Use longitude and latitude as a last resort
                 */
                Position positionFromCoordinates = null;
                if(positionFromAddressQuery == null) {
                    // Get possible location object
                    Position possibleNewPosition = finalBrilabexTruck.getPositionFromCoordinates(
                            address.getLongitude(), address.getLatitude());

                    if (possibleNewPosition != null) {
                        positionFromCoordinates = possibleNewPosition;
                        CustomLog.i(LOG_TAG, "Found Lat/Lon coordinate!");
                    }
                }

                /*
                If no coordinate has been returned, abort parsing with a Geocode error
                 */
                Position newPosition;
                if(positionFromAddressQuery != null) {
                    newPosition = positionFromAddressQuery;
                } else if(positionFromCoordinates != null) {
                    newPosition = positionFromCoordinates;
                } else {
                    CustomLog.i(LOG_TAG, "No coordinate returned, returning geocode error...");
                    // On every failure path the app is shown before reporting; if showing it
                    // fails, a connection error is reported and disconnect is skipped.
                    try {
                        openApp();
                    } catch (RemoteException e) {
                        navigationCallback.onConnectionError();
                        return;
                    }
                    finalBrilabexTruck.disconnect();
                    navigationCallback.onGeocodeError();
                    return;
                }
                CustomLog.i(LOG_TAG, "Successfully found coordinate: " + newPosition);

                /*
                Once a location object has been found, build a waypoint from it and navigate
                */
                WayPoint wp = new WayPoint();
                wp.SetLocation(newPosition.getX(), newPosition.getY());

                try
                {
                    // Navigation starts before disconnecting; success is reported only after both.
                    ApiNavigation.startNavigation(wp, 0, false, 0);
                } catch (NavigationException e) {
                    /*
                    Navigation Error.
                    Show the BrilabexTruck app, disconnect and report the navigation error.
                     */
                    try {
                        openApp();
                    } catch (RemoteException e1) {
                        navigationCallback.onConnectionError();
                        return;
                    }
                    finalBrilabexTruck.disconnect();
                    navigationCallback.onNavigationError();
                    return;
                }

                /*
                No errors returned, disconnect the brilabexApi and call the
                onNavigationSuccess callback.
                 */
                finalBrilabexTruck.disconnect();
                navigationCallback.onNavigationSuccess();
            }

            /**
             * Calls onConnectionError() on the NavigationCallback instance.
             */
            @Override
            public void onFailedConnection() {
                CustomLog.i(LOG_TAG, "Failed Connection");
                navigationCallback.onConnectionError();
            }
        });
    }

    /**
     * Initialises the mapping of English country names to their locales
     */
    private void initCountryNameMappingWithEnglishMapping() {
        // Keys are English display names, such as "United Kingdom"; a name shared by two codes
        // keeps the later locale.
        countryMap = new HashMap<>(Locale.getISOCountries().length);
        for (String countryCodeString : Locale.getISOCountries()) {
            Locale countryLocale = new Locale("en", countryCodeString);
            countryMap.put(countryLocale.getDisplayCountry(countryLocale), countryLocale);
        }
    }

    /**
     * Calls getCountry function upon a string of a Country, eg. United Kingdom => GB
     * @param countryName A String of the country's name
     * @return The countryCode String, or null if not found
     */
    private String countryEnglishDisplayNameToIso2CountryCode(String countryName) {
        Locale countryLocale = countryMap.get(countryName);
        // Codes come from Locale.getISOCountries, so any value returned here is in that list.
        return countryLocale != null ? countryLocale.getCountry() : null;
    }

    /**
     * Converts an iso2CountryCode String to and iso3CountryCode String.
     * Eg. GB => GBR, US => USA
     * @param iso2CountryCode An iso2CountryCode String, eg. GB, US, CH etc
     * @return An iso3CountryCode String, eg. GBR, USA, CHE etc
     */
    private String iso2CountryCodeToIso3CountryCode(String iso2CountryCode) {
        // Example: "GB" gives "GBR".
        return new Locale("", iso2CountryCode).getISO3Country();
    }

    /**
     * A method to open the Brilabex app
     * @throws RemoteException If the remote call to show the app fails
     */
    private void openApp() throws RemoteException {
        // Does nothing when no Api has been initialised.
        if(brilabexApi != null) {
            CustomLog.d(LOG_TAG, "Attempting to show brilabexTruck...");
            brilabexApi.show(false);
        }
    }

    /**
     * Returns a position object built from converting the coordinates to units of 1e-5
     * degrees, as Brilabex uses
     * @param longitude The longitude coordinate to convert to a Brilabex usable Position
     * @param latitude The latitude coordinate to convert to a Brilabex usable Position
     * @return a Brilabex Position object with parameters (x=longitude, y=latitude), or null if
     * either coordinate is missing
     */
    private Position getPositionFromCoordinates(Double longitude, Double latitude) {
        if(longitude == null || latitude == null) {
            return null;
        }

        // The cast truncates toward zero; for example 1.5 gives 150000 and -2.25 gives -225000.
        int converted_longitude = (int)(longitude * 100000.0);
        int converted_latitude = (int)(latitude * 100000.0);

        return new Position(converted_longitude, converted_latitude);
    }

    /**
     * A method to obtain a Brilabex Position object from an address query using
     * ApiLocation.locationFromAddress
     * @param addressQuery A formatted addressQuery for where to locate the position for
     * @return A Brilabex Position object for the given location, or null if it could not be located
     */
    private Position getLocationFromAddressQuery(String addressQuery) {
        Position possibleLocation = null;

        try {
            CustomLog.d(LOG_TAG, "locating using addressQuery: " + addressQuery);
            // A GeneralException is logged and treated as "not found", returning null.
            possibleLocation = ApiLocation.locationFromAddress(addressQuery, true, false, 0);

            CustomLog.i(LOG_TAG, "locationFromAddress result: " + possibleLocation);
        } catch (GeneralException e) {
            /* Location could not be found; null is returned.
            */
            CustomLog.w(LOG_TAG, e.toString());
            CustomLog.w(LOG_TAG, "Invalid Location error while getting locationFromAddress");
        }

        return possibleLocation;
    }
}
