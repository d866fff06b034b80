/*
 * Collects device locations from the fused location provider and stores them as tracking points
 * for later posting. Location requests are registered with PendingIntents: a periodic base request
 * and a one-shot request go to LocationReceiver, while tracking and burst results start this
 * service again, where onStartCommand routes them by action. Each tracking result updates the
 * shared last known location, is saved as nested JSON, and may start DataPostService. Results with
 * poor accuracy start a short burst of one-second requests. Static fields keep the last location,
 * tracking interval and low-accuracy counter across service instances and static callers.
 */
package com.bravera.bravera.services;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.R;
import com.bravera.bravera.context.Authorization.AuthorizationContext;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.receivers.LocationReceiver;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service {

    public static final String LOG_TAG = "LocationService";
    /**
     * Used for both notify and startForeground, so the foreground promotion reuses the posted
     * tracking notification instead of adding a second one.
     */
    public static final int LOCATION_NOTIFICATION_ID = 32;

    public static final String TRACKING_UPDATE_ACTION = "com.bravera.bravera.locationService.trackingLocationUpdate";
    public static final String BURST_TRACKING_UPDATE_ACTION = "com.bravera.bravera.locationService.burstTrackingLocationUpdate";
    public static final String SET_TRACKING_INTERVAL_ACTION = "com.bravera.bravera.locationService.setTrackingInterval";
    public static final String TRIGGER_UPDATE_ACTION = "com.bravera.bravera.locationService.triggerLocationUpdate";

    /**
     * Read as a long by setTrackingInterval; a missing extra gives 0, which turns tracking updates
     * off.
     */
    public static final String TRACKING_INTERVAL_MS_EXTRA = "TrackingIntervalMilliseconds";

    /**
     * Burst requests expire after 15 s. Tracking intervals of 15 s or less also skip bursts,
     * because they already poll that often.
     */
    private static final int BURST_POLLING_DURATION = 15000;
    /**
     * After this many consecutive bad tracking results no further bursts start until a good fix
     * arrives or checkResetBurstPolling clears the counter.
     */
    private static final int CONSECUTIVE_LOW_ACCURACY_RESULT_CUT_OFF = 5;
    /**
     * Fixes with an accuracy radius of 50 m or more count as bad; fixes below 50 m reset the
     * counter.
     */
    private static final int BAD_LOCATION_ACCURACY_LIMIT_METRES = 50;

    /**
     * Static, so the latest fix, interval, counter and burst time survive service recreation in
     * the same process and are visible to static callers such as updateLocation and
     * getLocationJSONObject.
     */
    private static Location lastKnownLocation;
    /**
     * Stays 0 until registerForTrackingUpdates succeeds, which keeps bursts disabled until then.
     */
    private static long currentTrackingInterval;
    private static int consecutiveLowAccuracyResults;
    /**
     * Set only when a burst request succeeds and not cleared afterwards, so once 30 minutes have
     * passed every later authorized start resets the counter.
     */
    private static Timestamp lastBurstPolling;
    private FusedLocationProviderClient locationProvider;
    /**
     * Instance field, so the 60 second throttle starts over whenever the service is recreated.
     */
    private Date lastLaunchedDataPoster;

    /**
     * This does nothing without location permission. Otherwise it posts the tracking notification
     * and promotes the service under LOCATION_NOTIFICATION_ID; while logged out it leaves the
     * foreground again at once, so a start as a foreground service is still met.
     */
    private void goForeground() {
        CustomLog.d(LOG_TAG, "Attempting goForeground...");
        if (!permissionsGranted()) {
            CustomLog.d(LOG_TAG, "Blocked goForeground, location permissions not enabled");
            return;
        }

        // Minimum importance keeps the tracking notification silent. Creating a channel that
        // already exists does not make a duplicate, so this runs on every call.
        String channelId = "com.bravera.bravera.notifications.tracking";
        CharSequence name = "Bravera – Tracking";
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel=new NotificationChannel(channelId,name,importance);
        notificationManager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(this,channel.getId());

        builder.setSmallIcon(R.drawable.ic_stat_bravera_p_grayscale)
                .setStyle(new Notification.BigTextStyle().bigText("Bravera"))
                .setContentTitle("Location Tracking Active")
                .setAutoCancel(false);

        Notification notification = builder.build();
        notificationManager.notify(LOCATION_NOTIFICATION_ID, notification );

        // From Android 12, startForeground can throw when the app is in the background. The
        // failure is logged and the method carries on to the login check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // From Android 14, a location foreground service must pass its service type to
                // startForeground.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(LOCATION_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                }
                else {
                    startForeground(LOCATION_NOTIFICATION_ID, notification);
                }
            } catch (android.app.ForegroundServiceStartNotAllowedException e) {
                CustomLog.w(LOG_TAG, "ForegroundServiceStartNotAllowedException: Failed to start foreground service.");
            }
        } else {
            startForeground(LOCATION_NOTIFICATION_ID, notification);
        }

        if (!driverLoggedIn()) {
            CustomLog.d(LOG_TAG, "Blocked goForeground, driver not logged in");
            // Passing true also removes the tracking notification that was just posted.
            stopForeground(true);
            return;
        }

        CustomLog.d(LOG_TAG, "goForeground was successful...");
    }

    @Override
    public void onCreate() {
        CustomLog.v(LOG_TAG, "Created a new LocationService");
        locationProvider = new FusedLocationProviderClient(this.getApplicationContext());

        // Every new service instance registers the periodic base request again under request code
        // 0.
        registerForBaseUpdates();

        // goForeground only starts a foreground service if it's needed
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            goForeground();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Logged in means the stored "driver" string is not empty; its content is not parsed here.
     */
    private boolean driverLoggedIn() {
        String driverDetails = Utilities.getStorageString("driver");
        return !Utilities.stringIsEmpty(driverDetails);
    }

    @Override
    public void onDestroy() {
        CustomLog.v(LOG_TAG, "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // make service foreground if needed
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            goForeground();
        }

        // Unauthorized starts return before the action is handled, so tracking and burst results
        // received now are dropped, not queued.
        AuthorizationContext authContext = AuthorizationContext.getContext();
        if (!authContext.authorizedToPostData()) {
            CustomLog.v(LOG_TAG, "Driver is currently not authorized to post tracking, disregarding received intent. Tracking data was not recorded.");
            // START_STICKY asks the system to recreate the service after it is killed. That
            // restart delivers a null intent, which getAction maps to an empty action.
            return START_STICKY;
        }

        // Check if too much time has elapsed since last burst polling
        checkResetBurstPolling();

        // getAction never returns null, so the string switch cannot throw; an empty or unknown
        // action matches no case and only keeps the service running.
        String action = getAction(intent);
        CustomLog.d(LOG_TAG, "Called with action '" + action + "'");
        switch (action) {
            // The one-shot fix is delivered to LocationReceiver, not back to this service.
            case TRIGGER_UPDATE_ACTION:
                triggerLocationUpdate();
                break;

            case TRACKING_UPDATE_ACTION:
            // Burst results share the tracking path but never count toward or start bursts,
            // because the accuracy checks require TRACKING_UPDATE_ACTION.
            case BURST_TRACKING_UPDATE_ACTION:
                recordTrackingPoint(intent);
                break;

            case SET_TRACKING_INTERVAL_ACTION:
                setTrackingInterval(intent);
                break;
        }

        return START_STICKY;
    }

    /**
     * If the last burst began 1,800,001 ms ago the counter returns to 0; at exactly 1,800,000 ms
     * it does not. A null timestamp means no burst has run in this process.
     */
    private void checkResetBurstPolling() {
        if (lastBurstPolling == null) {
            return;
        }
        long interval = System.currentTimeMillis() - lastBurstPolling.getTime();
        if (interval > 1800000L) {
            CustomLog.i(LOG_TAG, "At least 30 minutes have passed since the last failed burst polling, resetting accuracy counter");
            consecutiveLowAccuracyResults = 0;
        }
    }

    /**
     * Usable without a running service, because it builds its own client from the given context.
     */
    public static void haltService(Context context) {
        FusedLocationProviderClient locationProvider = new FusedLocationProviderClient(context);
        haltService(context, locationProvider);
    }

    /**
     * Removal matches on the PendingIntent. The three getters must keep building the same action,
     * target class and request codes, or these calls will not remove the registered requests.
     */
    private static void haltService(Context context, FusedLocationProviderClient providerClient) {
        CustomLog.i(LOG_TAG, "haltService called");
        providerClient.removeLocationUpdates(getTrackingPendingIntent(context));
        providerClient.removeLocationUpdates(getBaseUpdatePendingIntent(context, 0));
        providerClient.removeLocationUpdates(getBaseUpdatePendingIntent(context, 1));
        providerClient.removeLocationUpdates(getBurstIntent(context));
        // Stops the service no matter how many times it was started.
        Intent closeIntent = new Intent(context, LocationService.class);
        context.stopService(closeIntent);
    }

    /**
     * Handles both tracking and burst results: it keeps the newest fix from the batch, saves a
     * tracking point, then evaluates the fix's accuracy.
     */
    private void recordTrackingPoint(Intent intent) {
        // make service foreground if needed
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            goForeground();
        }

        if (!LocationResult.hasResult(intent)) {
            CustomLog.d(LOG_TAG, "Returning early from recordTrackingPoint - no location result");
            return;
        }

        // A result may batch several fixes, since tracking requests allow delayed delivery; only
        // the last fix is recorded.
        LocationResult result = LocationResult.extractResult(intent);
        Location lastLocation = result.getLastLocation();

        if (lastLocation == null) {
            CustomLog.d(LOG_TAG, "Returning early from recordTrackingPoint - no last location was null");
            return;
        }

        updateLocation(lastLocation);
        // The no-argument overload reads lastKnownLocation, which updateLocation has just set.
        recordTrackingPoint();

        // Accuracy is checked after the point is saved, so a bad fix is still stored before a
        // burst is requested.
        handleLocationResultAccuracy(intent);
    }

    private void handleLocationResultAccuracy(Intent intent) {
        String action = getAction(intent);
        // This is the fix just recorded, because updateLocation ran first with a non-null
        // location.
        float accuracy = lastKnownLocation.getAccuracy();

        // Trace with a 60 s interval: bad tracking fixes raise the counter to 1, 2, 3 and 4, and
        // each starts a burst. The fifth makes it 5, which is no longer below the cut-off, so it
        // starts none. Bad burst fixes leave the counter unchanged, and any fix under 50 m resets
        // it.
        if ((accuracy >= BAD_LOCATION_ACCURACY_LIMIT_METRES) && TRACKING_UPDATE_ACTION.equals(action)) {
            consecutiveLowAccuracyResults++;
            CustomLog.d(LOG_TAG, "Bad location accuracy result received, counter now : " + consecutiveLowAccuracyResults);
        } else if (accuracy < BAD_LOCATION_ACCURACY_LIMIT_METRES) {

            CustomLog.d(LOG_TAG, "resetting accuracy counter action: " + action );
            consecutiveLowAccuracyResults = 0;
        }
        CustomLog.d(LOG_TAG, "Received tracking point accuracy: " + lastKnownLocation.getAccuracy());

        // start polling extra locations immediately if we got a bad location accuracy
        if (shouldTriggerBurstPolling(accuracy, action)) {
            CustomLog.d(LOG_TAG, "Starting tracking burst update");
            LocationRequest locationRequest = getBurstUpdateRequest();
            // The same PendingIntent is built each time, so a new burst replaces one still running
            // instead of stacking.
            PendingIntent trackingIntent = getBurstIntent(this);
            try {
                this.locationProvider.requestLocationUpdates(locationRequest, trackingIntent);
                // Recorded only after the request succeeds, so a SecurityException leaves the 30
                // minute reset clock unchanged.
                lastBurstPolling = new Timestamp(System.currentTimeMillis());

            } catch (SecurityException se) {
                CustomLog.d(LOG_TAG, "triggerLocationUpdate: caught security exception");
            }
        }
    }

    private boolean shouldTriggerBurstPolling(float accuracy, String action) {
        // The counter compared here already includes the current fix, because it was updated just
        // before this call.
        return (accuracy > BAD_LOCATION_ACCURACY_LIMIT_METRES) && (consecutiveLowAccuracyResults < CONSECUTIVE_LOW_ACCURACY_RESULT_CUT_OFF) && TRACKING_UPDATE_ACTION.equals(action)  && trackingIntervalIsValidForBurstPolling();
    }

    private boolean trackingIntervalIsValidForBurstPolling() {

        // Example: a 10,000 ms interval refuses the burst, and 60,000 ms allows it. The unset
        // value 0 also refuses it.
        if (BURST_POLLING_DURATION >= currentTrackingInterval) {
            CustomLog.d(LOG_TAG, "Burst tracking disabled as tracking interval is already sufficiently short");
            return false;
        }
        return true;
    }

    /**
     * A logged-out driver only switches tracking updates off here; the point is still stored if
     * the tracking flag allows it.
     */
    private void recordTrackingPoint() {

        if (!driverLoggedIn()) {
            CustomLog.w(LOG_TAG, "Tracking data recorded, but driver is not logged in. Disabling tracking updates");
            registerForTrackingUpdates(0);
        }

        String deviceTrackingEnabled = Utilities.getStorageString("trackingEnabled");
        // Storing requires the "trackingEnabled" value to compare equal to "true". Otherwise
        // tracking updates are switched off and nothing is saved.
        if (Utilities.compare(deviceTrackingEnabled, "true")) {
            CustomLog.v(LOG_TAG, "Device Tracking is enabled; building device location JSONObject, to put inside podmonitorlocation JSONObject, inside jsonData JSONObject to store in DB");
            JSONObject trackingData = new JSONObject();
            JSONObject podmonitorData = new JSONObject();
            // This is null when no driver id can be read. JSONObject.put with a null value removes
            // the key, so "data" then holds no location.
            JSONObject locationData = getLocationJSONObject();

            try {
                // nest the location under "podmonitorlocation", inside "data"
                podmonitorData.put("podmonitorlocation", locationData);
                trackingData.put("data", podmonitorData);
            } catch (JSONException e) {
                CustomLog.exception(LOG_TAG, e);
            }

            String jsonData = trackingData.toString();
            CustomLog.d(LOG_TAG, "Storing tracking information in DB");
            Utilities.insertGenericKeyDataStringByType("trackingPoint", jsonData, null, false);

            // Allows at most one post request per 60 s from this service instance.
            if (shouldLaunchDataPoster()) {
                DataPostService.requestDataPost(this);
                lastLaunchedDataPoster = new Date();
            }

        } else {
            CustomLog.w(LOG_TAG, "Tracking data recorded, but tracking is not enabled. Disabling tracking updates");
            registerForTrackingUpdates(0);
        }
    }

    /**
     * Any non-null location replaces lastKnownLocation. The stored copy under "lastDeviceLocation"
     * is refreshed only when a record can be built, which needs a driver id.
     */
    public static void updateLocation(Location location) {

        if(location == null) {
            return;
        }

        CustomLog.d(LOG_TAG, "Location update received: " + location.toString());
        lastKnownLocation = location;
        JSONObject locationJSONObject = getLocationJSONObject();
        if (null != locationJSONObject) {
            Utilities.setStorageString("lastDeviceLocation", locationJSONObject.toString());
        }
    }

    /**
     * Builds one tracking record from the static last fix plus the stored driver and device ids.
     * It returns null when no driver id can be read or when any step throws.
     */
    public static JSONObject getLocationJSONObject() {
        CustomLog.d(LOG_TAG, "Inside getLocationJSONObject, getting device location as JSONObject");
        // These defaults are sent when no fix is known yet: latitude and longitude of -10 and
        // accuracy of -1, with no altitude, bearing or speed.
        double longitude = -10.00;
        double latitude = -10.00;
        double accuracy = -1.0;
        Double altitude = null;
        Double bearing = null;
        Double speed = null;

        try {
            String deviceModel = Utilities.getStorageString("deviceModel");
            // With a fix, the code becomes the device model followed by "|0|0"; without one it is
            // the model followed by a single "|".
            String resultCode = deviceModel + "|";

            if (lastKnownLocation != null) {
                CustomLog.d(LOG_TAG, "Generating correct tracking JSON since we know the device last known location");

                latitude = lastKnownLocation.getLatitude();
                longitude = lastKnownLocation.getLongitude();
                accuracy = lastKnownLocation.getAccuracy();
                CustomLog.v(LOG_TAG, String.format("Location has latitude = %f, longitude = %f, accuracy = %f", latitude, longitude, accuracy));

                altitude = Utilities.round(lastKnownLocation.getAltitude(), 3, BigDecimal.ROUND_HALF_UP);
                bearing = Utilities.round(lastKnownLocation.getBearing(), 3, BigDecimal.ROUND_HALF_UP);
                speed = Utilities.round(lastKnownLocation.getSpeed(), 3, BigDecimal.ROUND_HALF_UP);

                resultCode += "0|0";

            } else {
                CustomLog.d(LOG_TAG, "Device location not known, leaving location data as negative values in tracking JSON");
            }

            JSONObject trackingData = new JSONObject();

            // Start and end hold the same value, so each record is a single point in time.
            Integer startTimestamp = Utilities.currentUnixTimestamp();
            Integer endTimestamp = startTimestamp;
            String driverId = null;

            // A missing "id" or malformed driver JSON is logged here and leaves driverId null,
            // which makes the method return null below.
            try {
                // Get driver id
                String storedDriver = Utilities.getStorageString("driver");
                if (Utilities.stringIsNotEmpty(storedDriver)) {
                    JSONObject driverDetails = new JSONObject(storedDriver);
                    driverId = driverDetails.getString("id");
                }
            } catch (Exception e) {
                CustomLog.exception(LOG_TAG, e);
                CustomLog.d(LOG_TAG, "LocationService caught exception while trying to get driver details from localStorage: " + e.getMessage());
            }

            if (Utilities.stringIsEmpty(driverId)) {
                CustomLog.w(LOG_TAG, "driverId was null while trying to build device location JSONObject, returning null");
                return null;
            }

            trackingData.put("driver_id", driverId);
            trackingData.put("device_id", Utilities.getStorageString("deviceId"));
            trackingData.put("device_id_new", Utilities.getStorageString("deviceId"));
            trackingData.put("start_timestamp", startTimestamp);
            trackingData.put("end_timestamp", endTimestamp);
            //set latitude and longitude
            trackingData.put("latitude", latitude);
            trackingData.put("longitude", longitude);
            trackingData.put("error", accuracy);
            trackingData.put("result_code", resultCode);

            if ((altitude != null) && (bearing != null) && (speed != null)) {
                trackingData.put("altitude", altitude);
                trackingData.put("bearing", bearing);
                trackingData.put("speed", speed);
            }


            CustomLog.d(LOG_TAG, "Successfully returning device location JSONObject");
            return trackingData;
        } catch (Exception e) {
            CustomLog.exception(LOG_TAG, e);
        }
        return null;
    }

    /**
     * A null application instance returns false. From Android 12, coarse permission alone is
     * enough, since users may grant only approximate location; earlier versions require both
     * coarse and fine.
     */
    public static boolean permissionsGranted() {
        BraveRaApplication application = BraveRaApplication.getInstance();
        if (application == null) {
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(application, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED;
        } else {
            return (ContextCompat.checkSelfPermission(application, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(application, android.Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED);
        }
    }

    public static boolean backgroundPermissionsGranted() {
        BraveRaApplication application = BraveRaApplication.getInstance();
        if (application == null) {
            return false;
        }

        // Before Android 10 there is no separate background location permission, so true is
        // returned.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return (ContextCompat.checkSelfPermission(application, ACCESS_BACKGROUND_LOCATION) == PERMISSION_GRANTED);
        } else {
            return true;
        }
    }

    public void triggerLocationUpdate() {
        if (!permissionsGranted()) {
            CustomLog.d(LOG_TAG, "location permissions not available");
            return;
        }

        // The fused provider replaces any request already registered on the same PendingIntent, so
        // this one-shot request has its own request code and leaves the periodic base request as it is.
        PendingIntent oneOffIntent = getBaseUpdatePendingIntent(this, 1);
        // Starts from the base request to keep its priority and maximum wait, then asks for a
        // single fix that expires after one minute.
        LocationRequest locationRequest = getBaseUpdateRequest()
                .setNumUpdates(1)
                .setInterval(1000)
                .setFastestInterval(500)
                .setExpirationDuration(60000);

        try {
            this.locationProvider.requestLocationUpdates(locationRequest, oneOffIntent);

        } catch (SecurityException se) {
            CustomLog.d(LOG_TAG, "triggerLocationUpdate: caught security exception");
        }
    }

    private void setTrackingInterval(Intent startIntent) {
        long interval = startIntent.getLongExtra(TRACKING_INTERVAL_MS_EXTRA, 0);
        registerForTrackingUpdates(interval);
    }

    private void registerForTrackingUpdates(long intervalMilliseconds) {
        PendingIntent trackingIntent = getTrackingPendingIntent(this);

        // Any value below 1 ms, including the default 0, removes the tracking request and drops
        // foreground state. The base request stays registered.
        if (intervalMilliseconds < 1) {
            CustomLog.d(LOG_TAG, "Disabling tracking.");
            this.locationProvider.removeLocationUpdates(trackingIntent);
            stopForeground(true);
            return;
        }

        if (!driverLoggedIn()) {
            CustomLog.d(LOG_TAG, "Refusing to start tracking location updates while logged out");
            stopForeground(true);
            return;
        }

        if (!permissionsGranted()) {
            CustomLog.d(LOG_TAG, "registerForTrackingUpdates: permission not available, returning");
            stopForeground(true);
            return;
        }

        CustomLog.d(LOG_TAG, "Registering for tracking updates every " + intervalMilliseconds + "ms.");


        LocationRequest locationRequest = getTrackingUpdateRequest(intervalMilliseconds);

        try {
            this.locationProvider.requestLocationUpdates(locationRequest, trackingIntent);
            // Stored only after a successful request, so burst checks compare against the interval
            // actually requested.
            currentTrackingInterval = intervalMilliseconds;

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                goForeground();
            } else {
                CustomLog.v(LOG_TAG, "Pre-Oreo, staying in the background");
            }
        } catch (SecurityException se) {
            CustomLog.d(LOG_TAG, "Location permission not available");
        }
    }

    private void registerForBaseUpdates() {

        if (!permissionsGranted()) {
            CustomLog.d(LOG_TAG, "registerForBaseUpdates: permission not available, returning");
            return;
        }

        if (!driverLoggedIn()) {
            CustomLog.d(LOG_TAG, "Refusing to start base location updates while logged out");
            return;
        }

        CustomLog.d(LOG_TAG, "Registering for base location updates");
        PendingIntent baseIntent = getBaseUpdatePendingIntent(this, 0);
        LocationRequest locationRequest = getBaseUpdateRequest();

        try {
            this.locationProvider.requestLocationUpdates(locationRequest, baseIntent);

        } catch (SecurityException se) {
            CustomLog.d(LOG_TAG, "registerForBaseUpdates: caught security exception");
        }
    }

    private LocationRequest getBaseUpdateRequest() {
        // Base request: about one fix every 15 minutes, no faster than every 5 minutes, with
        // deliveries batched for up to 5 minutes.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest
                .setInterval(900000L)
                .setFastestInterval(300000L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(300000L);

        return locationRequest;
    }

    private LocationRequest getTrackingUpdateRequest(long interval) {
        LocationRequest locationRequest = new LocationRequest();
        // Example for 60,000 ms: the fastest interval is 48,000 ms and fixes are batched for up to
        // 30,000 ms. The multiplication runs before the integer division, so an interval of 7
        // gives 28 / 5 = 5.
        locationRequest
                .setInterval(interval)
                .setFastestInterval((4 * interval / 5))
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(interval / 2);

        return locationRequest;
    }

    private LocationRequest getBurstUpdateRequest(){
        LocationRequest locationRequest = new LocationRequest();
        // One fix per second, at most one every half second, with the request ending 15 s after it
        // is registered.
        locationRequest
                .setInterval(1000L)
                .setFastestInterval(500L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setExpirationDuration(BURST_POLLING_DURATION);

        return locationRequest;
    }

    /**
     * Request code 0 is the periodic base request and 1 is the one-shot. Separate codes make
     * distinct PendingIntents for otherwise identical intents.
     */
    private static PendingIntent getBaseUpdatePendingIntent(Context context, int requestCode) {
        Intent startIntent = new Intent(LocationReceiver.BASE_UPDATE_ACTION);
        startIntent.setClass(context, LocationReceiver.class);

        // From Android 12 a mutability flag is required. Mutable lets the provider attach the
        // location result to the intent.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, requestCode, startIntent, PendingIntent.FLAG_MUTABLE);

        } else {
            return PendingIntent.getBroadcast(context, requestCode, startIntent, 0);
        }
    }

    private static PendingIntent getTrackingPendingIntent(Context context) {
        // Tracking and burst PendingIntents both use request code 0 but differ by action, so they
        // stay distinct and can be removed separately.
        Intent startIntent = new Intent(LocationService.TRACKING_UPDATE_ACTION);
        startIntent.setClass(context, LocationService.class);

        // getForegroundService exists from Android 8. The started service must then call
        // startForeground, which goForeground does from onStartCommand.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getForegroundService(context, 0, startIntent, PendingIntent.FLAG_MUTABLE);

        } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, startIntent, 0);

        } else {
            return PendingIntent.getService(context, 0, startIntent, 0);
        }
    }

    private static PendingIntent getBurstIntent(Context context) {
        Intent startIntent = new Intent(LocationService.BURST_TRACKING_UPDATE_ACTION);
        startIntent.setClass(context, LocationService.class);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getForegroundService(context, 0, startIntent, PendingIntent.FLAG_MUTABLE);

        } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, startIntent, 0);

        } else {
            return PendingIntent.getService(context, 0, startIntent, 0);
        }
    }

    protected String getAction(@Nullable Intent intent) {
        if (intent == null) {
            return "";
        }
        String action = intent.getAction();
        if (action == null) {
            return "";
        }
        return action;
    }

    /**
     * Example: a launch 61,000 ms ago returns true, and one 60,000 ms ago returns false.
     */
    private boolean shouldLaunchDataPoster() {
        if (lastLaunchedDataPoster == null) {
            return true;
        }
        long diff = new Date().getTime() - lastLaunchedDataPoster.getTime();
        // 60 seconds as milliseconds
        return diff > (60 * 1000);
    }

}
