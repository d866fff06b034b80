// Stand-in for the truck navigation app's remote location API (com.brilabex.sdk.remoteapi), which is not served here.
// It has no map data to geocode with, so every address is "not found" (null).
package com.brilabex.sdk.remoteapi;

import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.model.Position;

public class ApiLocation {

    private ApiLocation() {
    }

    public static Position locationFromAddress(String address, boolean valueOne, boolean valueTwo, int timeout)
            throws GeneralException {
        return null;
    }
}
