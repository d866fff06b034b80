// Stand-in for the Zebra printer SDK's ZebraPrinterFactory (com.zebra.sdk.printer), which is not served here.
// A printer's language comes from its bonded Bluetooth name: CPCL when the name contains "CPCL"
// (any case), else ZPL.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;

import java.util.Locale;

public class ZebraPrinterFactory {

    private ZebraPrinterFactory() {
    }

    public static ZebraPrinter getInstance(Connection connection) {
        if (!connection.isConnected()) {
            throw new IllegalStateException("Connection is not open");
        }
        String name = ((BluetoothConnection) connection).getFriendlyName();
        final PrinterLanguage language = name != null && name.toUpperCase(Locale.ROOT).contains("CPCL")
                ? PrinterLanguage.CPCL : PrinterLanguage.ZPL;
        return new ZebraPrinter() {
            @Override
            public PrinterLanguage getPrinterControlLanguage() {
                return language;
            }
        };
    }
}
