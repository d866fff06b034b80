// Stand-in for the Zebra printer SDK's PrinterLanguage (com.zebra.sdk.printer), which is not served here.
package com.zebra.sdk.printer;

public enum PrinterLanguage {
    ZPL,
    CPCL
}
