/*
 * Reports whether the app holds the Bluetooth scan and connect permissions, and whether the
 * default Bluetooth adapter is switched on.
 */
package com.bravera.bravera.helpers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class BluetoothState {
    private final Context context;

    public BluetoothState(Context context) {
        this.context = context;
    }

    public boolean isAuthorizedForScan() {
        // The BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions exist only from Android 12
        // (API 31), so older releases count as authorized with no check at all.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAuthorizedForConnect() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A device without Bluetooth has no default adapter and reports false.
     */
    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

}
