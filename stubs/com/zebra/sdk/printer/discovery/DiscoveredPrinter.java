// Stand-in for the Zebra printer SDK's DiscoveredPrinter (com.zebra.sdk.printer.discovery), which is not served here.
// toString() is the printer's MAC address; the discovery data map holds its name under FRIENDLY_NAME.
package com.zebra.sdk.printer.discovery;

import java.util.HashMap;
import java.util.Map;

public class DiscoveredPrinter {

    private final String address;
    private final Map<String, String> discoveryData = new HashMap<>();

    DiscoveredPrinter(String address, String friendlyName) {
        this.address = address;
        discoveryData.put("FRIENDLY_NAME", friendlyName);
    }

    public Map<String, String> getDiscoveryDataMap() {
        return discoveryData;
    }

    @Override
    public String toString() {
        return address;
    }
}
