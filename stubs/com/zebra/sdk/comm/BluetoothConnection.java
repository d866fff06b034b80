// Stand-in for the Zebra printer SDK's BluetoothConnection (com.zebra.sdk.comm), which is not served here.
// open() succeeds only for a Bluetooth device the host has bonded (BluetoothAdapter.getBondedDevices())
// with this MAC address. write(byte[]) appends the bytes to the printer's spool file
// <folder>/<MAC with ':' replaced by '-'>.prn, where <folder> is the system property zebra.spool.dir
// or else <java.io.tmpdir>/zebra-spool; a run reads what was printed there.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class BluetoothConnection implements Connection {

    private final String macAddress;
    private String friendlyName;
    private boolean connected;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = adapter != null ? adapter.getBondedDevices() : null;
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                if (device.getAddress().equalsIgnoreCase(macAddress)) {
                    friendlyName = device.getName();
                    connected = true;
                    return;
                }
            }
        }
        throw new IOException("No bonded Bluetooth device with address " + macAddress);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("Connection to " + macAddress + " is not open");
        }
        File folder = new File(System.getProperty("zebra.spool.dir",
                new File(System.getProperty("java.io.tmpdir"), "zebra-spool").getPath()));
        folder.mkdirs();
        File spool = new File(folder, macAddress.replace(':', '-') + ".prn");
        try (FileOutputStream out = new FileOutputStream(spool, true)) {
            out.write(data);
        }
        System.out.println("Zebra printer stand-in: " + data.length + " bytes for " + macAddress + " spooled to " + spool);
    }

    @Override
    public void close() {
        connected = false;
    }

    /** The bonded device's name, read by ZebraPrinterFactory to tell the printer's language. */
    public String getFriendlyName() {
        return friendlyName;
    }
}
