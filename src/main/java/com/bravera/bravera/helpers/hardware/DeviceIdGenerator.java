/*
 * Decides whether a stored device id must be replaced and builds a new one. Below Android 10 (API
 * 29, Q), it tries the IMEI, then the serial, then the Android ID, prefixing each with a tag
 * naming its source. If all three are empty it falls back to an uppercased random UUID; on Q and
 * later it always uses a UUID.
 */
package com.bravera.bravera.helpers.hardware;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bravera.bravera.helpers.Utilities;

public class DeviceIdGenerator {

    private Application application;


    public DeviceIdGenerator(Application application) {
        this.application = application;
    }


    /**
     * Example: with id "SERIAL.unknown", not generated, and osVersion 29, the result is true. With
     * the same id on 28 it is false. Any non-empty id with deviceIdWasGenerated set is kept.
     */
    public boolean shouldUpdate(String currentDeviceId, boolean deviceIdWasGenerated, int osVersion) {
        if (!Utilities.stringIsNotEmpty(currentDeviceId)) {
            return true;
        }

        if (deviceIdWasGenerated) {
            return false;
        }

        return isImeiDeprecated(osVersion) && isInvalidDeviceId(currentDeviceId);
    }


    public String generate(int osVersion) {
        if (osVersion < Build.VERSION_CODES.Q) {
            return generateForPreAndroid10();
        } else {
            return generateUUID();
        }
    }

    private String generateForPreAndroid10() {
        String potentialDeviceId = getIMEI();

        // null means that source was empty or unavailable, so the next source is tried.
        if (potentialDeviceId != null) return potentialDeviceId;

        potentialDeviceId = getSerial();

        if (potentialDeviceId != null) return potentialDeviceId;

        potentialDeviceId = getAndroidId();

        if (potentialDeviceId != null) return potentialDeviceId;

        return generateUUID();
    }

    private boolean isInvalidDeviceId(String currentDeviceId) {
        // Only this exact stored value counts as invalid. getSerial returns null for "unknown", so
        // generate never produces it.
        return currentDeviceId.equals("SERIAL.unknown");
    }

    private String generateUUID() {
        return Utilities.getUUID().toUpperCase();
    }

    private String getIMEI() {
        String imei = ((TelephonyManager)
                application.getSystemService(Context.TELEPHONY_SERVICE))
                .getDeviceId();

        if (Utilities.stringIsEmpty(imei)) {
            return null;
        } else {
            return "IMEI." + imei;
        }
    }


    private String getSerial() {
        String serial = Build.SERIAL;

        if (Utilities.stringIsEmpty(serial)) {
            return null;
        } else if (serial.equals("unknown")) {
            return null;
        } else {
            return "SERIAL." + serial;
        }
    }


    private String getAndroidId() {
        ContentResolver cr = application.getContentResolver();
        String androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

        if (Utilities.stringIsEmpty(androidId)) {
            return null;
        } else {
            return "ANDROIDID." + androidId;
        }
    }

    private boolean isImeiDeprecated(int osVersion) {
        if (osVersion >= Build.VERSION_CODES.Q) {
            return true;
        }

        return false;
    }
}
