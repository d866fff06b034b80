/*
 * Reads battery charge and status from the sticky battery-changed broadcast captured once at
 * construction, and asks PowerManager whether this app is exempt from battery optimisations. The
 * intent is read only in the constructor, so a long-lived instance keeps reporting that first
 * reading; create a new instance for a fresh one.
 */
package com.bravera.bravera.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

public class BatteryState {
    private final Context context;
    private final Intent batteryIntent;

    public BatteryState(Context context) {
        this.context = context;
        // Registering a null receiver subscribes to nothing; it returns the last sticky battery
        // broadcast, or null, which both getters check before reading extras.
        batteryIntent = context
                .getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public String getStatus() {
        int status = -1;
        if (batteryIntent != null) {
            status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }

        // Maps BatteryManager status codes to fixed strings; a missing intent or status extra
        // gives -1 and so "unknown".
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) return "charging";
        if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) return "discharging";
        if (status == BatteryManager.BATTERY_STATUS_FULL) return "full";
        if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) return "notCharging";

        return "unknown";
    }

    public float getPercentage() {
        int level = 0;
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }

        int scale = 0;
        if (batteryIntent != null) {
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        // Charge as a percentage of the reported scale, e.g. level 57 with scale 100 gives 57.0.
        return ((float)level / (float)scale) * 100.0f;
    }

    public boolean isIgnoringBatteryOptimizations() {
        // Below Android 6.0 (API 23) there is no exemption query, so false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return false;
    }
}
