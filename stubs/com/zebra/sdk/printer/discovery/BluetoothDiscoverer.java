// Stand-in for the Zebra printer SDK's BluetoothDiscoverer (com.zebra.sdk.printer.discovery), which is not served here.
// Discovery reports, on the calling thread before returning, the host's bonded Bluetooth devices
// (BluetoothAdapter.getDefaultAdapter().getBondedDevices(), which Robolectric lets a run set; null
// counts as none) whose name contains "Zebra" (any case), then calls discoveryFinished.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Locale;
import java.util.Set;

public class BluetoothDiscoverer {

    private BluetoothDiscoverer() {
    }

    public static void findPrinters(Context context, DiscoveryHandler handler) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            handler.discoveryError("Bluetooth is not available");
            return;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                String name = device.getName();
                if (name != null && name.toLowerCase(Locale.ROOT).contains("zebra")) {
                    handler.foundPrinter(new DiscoveredPrinter(device.getAddress(), name));
                }
            }
        }
        handler.discoveryFinished();
    }
}
