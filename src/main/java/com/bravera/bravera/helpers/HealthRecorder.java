/*
 * Builds a device health snapshot and queues it for upload: execute builds the JSON, stores it as
 * a "deviceHealth" record and asks DataPostService to post. Building returns null, and nothing is
 * stored, when device health is not enabled in storage (the receiver's alarms are stopped in that
 * case) or when no driver id can be read. The snapshot nests a list of name and text pairs under
 * data.podmonitorsample.health_values.health_value, drawing on BatteryState, InstallationState,
 * LocationServiceState, memory info and stored settings.
 */
package com.bravera.bravera.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.bravera.bravera.data.LocalStorage;
import com.bravera.bravera.helpers.location.LocationServiceState;
import com.bravera.bravera.receivers.HealthUpdateReceiver;
import com.bravera.bravera.services.DataPostService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthRecorder {
    public static final String LOG_TAG = "HealthRecorder";

    private final Context context;

    public HealthRecorder(Context context) {
        this.context = context;
    }

    public void execute() {
        // Lowers the priority of whichever thread calls execute, and the change stays on that
        // thread after execute returns.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        JSONObject healthJSON = buildHealthJSON();
        if (healthJSON == null) {
            CustomLog.d(LOG_TAG, "healthJSON was null, stopping health update");
            return;
        }
        recordHealth(healthJSON);
    }

    private void recordHealth(JSONObject healthJSON) {
        CustomLog.d(LOG_TAG, "Storing device health JSON in DB");
        // The JSON is stored as a string under type "deviceHealth"; DataPostService is only asked
        // to post and is not handed the data.
        Utilities.insertGenericKeyDataStringByType("deviceHealth", healthJSON.toString(), null, false);
        DataPostService.requestDataPost(context);
    }

    private JSONObject buildHealthJSON() {
        // Anything but the exact stored string "true" counts as disabled.
        if (!Utilities.compare(Utilities.getStorageString("deviceHealthEnabled"), "true")) {
            CustomLog.i(LOG_TAG, "HealthRecorder invoked, but device health is not enabled. Stopping the alarm.");
            HealthUpdateReceiver.stopAlarms(this.context);
            return null;
        }

        CustomLog.d(LOG_TAG, "Device Health is enabled; building device health JSONObject, to put inside podmonitorsample JSONObject, inside jsonData JSONObject to store in DB");
        // Resulting shape: {"data":{"podmonitorsample":{timestamp, driver_id, device_id, ...,
        // "health_values":{"health_value":[{"-name":..., "__text":...}, ...]}}}}.
        JSONObject healthJSON = new JSONObject(); // outer
        JSONObject dataJSON = new JSONObject();
        JSONObject podmonitorsampleJSON = new JSONObject(); // inner

        try {
            // the Unix timestamp of when this data was recorded
            Integer timestamp = Utilities.currentUnixTimestamp();
            podmonitorsampleJSON.put("timestamp", timestamp);

            // the driver this sample belongs to
            String driverId = "";
            try {
                // The driver is stored as a JSON string; a parse failure or missing "id" is logged
                // and leaves driverId empty.
                String driver = Utilities.getStorageString("driver");
                if (Utilities.stringIsNotEmpty(driver)) {
                    driverId = new JSONObject(driver).getString("id");
                }
            } catch (Exception e) {
                CustomLog.exception(LOG_TAG, e);
                CustomLog.w(LOG_TAG, "HealthService caught exception while trying to get driver details from localStorage: " + e.getMessage());
            }

            // Without a driver id, no sample is stored or posted.
            if (Utilities.stringIsEmpty(driverId)) {
                CustomLog.w(LOG_TAG, "could not get driverId while trying to post device health data; doing nothing");
                return null;
            }
            podmonitorsampleJSON.put("driver_id", driverId);

            // the device this sample originated from
            podmonitorsampleJSON.put("device_id", Utilities.getStorageString("deviceId"));
            // The same stored device id goes under two keys, and just below the application
            // version is likewise written under two keys.
            podmonitorsampleJSON.put("device_id_new", Utilities.getStorageString("deviceId"));

            // the bravera version on the device
            podmonitorsampleJSON.put("bravera_version", Utilities.getStorageString("braveraApplicationVersion"));
            podmonitorsampleJSON.put("podfathter_version", Utilities.getStorageString("braveraApplicationVersion"));

            JSONObject healthValuesJSON = new JSONObject();
            JSONArray healthValuesJSONArray = new JSONArray();

            BatteryState batteryState = new BatteryState(this.context);
            InstallationState installationState = new InstallationState(this.context);
            // availMem from ActivityManager.MemoryInfo is in bytes, so memory_free is a byte
            // count.
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);

            JSONObject batteryRemaining = new JSONObject();
            batteryRemaining.put("-name", "battery_remaining");
            // getPercentage returns a float, so the text carries a decimal, e.g. "57.0".
            batteryRemaining.put("__text", String.valueOf(batteryState.getPercentage()));
            healthValuesJSONArray.put(batteryRemaining);

            // Reads as "Android <release> (API: <sdk level>)".
            String osVersionValue = "Android " + Build.VERSION.RELEASE + " (API: " + Build.VERSION.SDK_INT + ")";
            JSONObject osVersion = new JSONObject();
            osVersion.put("-name", "os_version");
            osVersion.put("__text", osVersionValue);
            healthValuesJSONArray.put(osVersion);

            JSONObject memoryFree = new JSONObject();
            memoryFree.put("-name", "memory_free");
            memoryFree.put("__text", String.valueOf(memoryInfo.availMem));
            healthValuesJSONArray.put(memoryFree);

            JSONObject dateTime = new JSONObject();
            dateTime.put("-name", "date_time");
            dateTime.put("__text", String.valueOf(timestamp));
            healthValuesJSONArray.put(dateTime);

            JSONObject sendReceive = new JSONObject();
            sendReceive.put("-name", "send_receive");
            sendReceive.put("__text", String.valueOf(timestamp));
            healthValuesJSONArray.put(sendReceive);

            JSONObject netVersion = new JSONObject();
            netVersion.put("-name", "net_version");
            netVersion.put("__text", Utilities.getStorageString("braveraApplicationVersion"));
            healthValuesJSONArray.put(netVersion);

            JSONObject powerStatus = new JSONObject();
            powerStatus.put("-name", "power_status");
            powerStatus.put("__text", batteryState.getStatus());
            healthValuesJSONArray.put(powerStatus);

            JSONObject deviceModel = new JSONObject();
            deviceModel.put("-name", "device_model");
            deviceModel.put("__text", Utilities.getStorageString("deviceModel"));
            healthValuesJSONArray.put(deviceModel);

            // Each access entry becomes "ACCESS_ENABLED" or "ACCESS_DISABLED"; gps_accuracy_access
            // takes its text directly from accuracyAuthorization.
            LocationServiceState locationState = new LocationServiceState(this.context, new LocalStorage());
            JSONObject deviceGPSAccess = new JSONObject();
            deviceGPSAccess.put("-name", "device_gps_access");
            deviceGPSAccess.put("__text", locationState.isAvailable() ? "ACCESS_ENABLED" : "ACCESS_DISABLED");
            healthValuesJSONArray.put(deviceGPSAccess);

            JSONObject foregroundGPSAccess = new JSONObject();
            foregroundGPSAccess.put("-name", "foreground_gps_access");
            foregroundGPSAccess.put("__text", locationState.isAuthorizedWhenInUse() ? "ACCESS_ENABLED" : "ACCESS_DISABLED");
            healthValuesJSONArray.put(foregroundGPSAccess);

            JSONObject backgroundGPSAccess = new JSONObject();
            backgroundGPSAccess.put("-name", "background_gps_access");
            backgroundGPSAccess.put("__text", locationState.isAuthorizedAlways() ? "ACCESS_ENABLED" : "ACCESS_DISABLED");
            healthValuesJSONArray.put(backgroundGPSAccess);

            JSONObject gpsAccuracyAccess = new JSONObject();
            gpsAccuracyAccess.put("-name", "gps_accuracy_access");
            gpsAccuracyAccess.put("__text", locationState.accuracyAuthorization());
            healthValuesJSONArray.put(gpsAccuracyAccess);

            // Added only on Android 6.0 and later, so older devices send one entry fewer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                JSONObject ignoringBatteryOptimisation = new JSONObject();
                ignoringBatteryOptimisation.put("-name", "ignoring_battery_optimisations");
                // Being exempt from optimisations reports "NOT_OPTIMISED".
                ignoringBatteryOptimisation.put("__text", batteryState.isIgnoringBatteryOptimizations() ? "NOT_OPTIMISED" : "OPTIMISED");
                healthValuesJSONArray.put(ignoringBatteryOptimisation);
            }

            JSONObject installerPackageName = new JSONObject();
            installerPackageName.put("-name", "installer_package_name");
            // If the installer name is null, org.json's put removes "__text", leaving the entry
            // with only "-name"; the same holds for entries fed from stored strings.
            installerPackageName.put("__text", installationState.getInstallerPackageName());
            healthValuesJSONArray.put(installerPackageName);

            healthValuesJSON.put("health_value", healthValuesJSONArray);

            podmonitorsampleJSON.put("health_values", healthValuesJSON);

            dataJSON.put("podmonitorsample", podmonitorsampleJSON);
            healthJSON.put("data", dataJSON);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so it escapes execute instead of producing a
            // null result.
            throw new RuntimeException(e);
        }

        return healthJSON;
    }
}
