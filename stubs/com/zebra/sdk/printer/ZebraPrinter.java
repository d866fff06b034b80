// Stand-in for the Zebra printer SDK's ZebraPrinter (com.zebra.sdk.printer), which is not served here.
package com.zebra.sdk.printer;

public interface ZebraPrinter {

    PrinterLanguage getPrinterControlLanguage();
}
