// Stand-in for the truck navigation app's remote navigation API (com.brilabex.sdk.remoteapi), which is not served here.
// startNavigation keeps the destination it was sent in ApiNavigation.destination and prints a line.
package com.brilabex.sdk.remoteapi;

import com.brilabex.sdk.remoteapi.exception.NavigationException;
import com.brilabex.sdk.remoteapi.model.WayPoint;

public class ApiNavigation {

    /** The last destination sent, for a run to read. */
    public static volatile WayPoint destination;

    private ApiNavigation() {
    }

    public static void startNavigation(WayPoint wayPoint, int flags, boolean valueOne, int timeout)
            throws NavigationException {
        destination = wayPoint;
        System.out.println("Truck navigation stand-in: navigating to " + wayPoint);
    }
}
