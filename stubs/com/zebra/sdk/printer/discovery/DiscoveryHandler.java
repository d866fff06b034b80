// Stand-in for the Zebra printer SDK's DiscoveryHandler (com.zebra.sdk.printer.discovery), which is not served here.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {

    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
