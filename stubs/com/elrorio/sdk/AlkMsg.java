// Stand-in for the CoPilot navigation app's SDK messaging class (com.elrorio.sdk.AlkMsg), which is not served here.
// Msg_StartUp connects at once and then, on the main looper, calls the callback object's method of
// the given name with (CET_Connected.ordinal(), connection id). Trips are kept per handle in trips;
// Msg_SendTrip keeps the stops of the trip it sent in sentTrip and prints a line.
package com.elrorio.sdk;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlkMsg {

    public enum ConnEventType {
        CET_Connected
    }

    private static final int CONNECTION_ID = 1;
    private static boolean connected;
    private static int nextTripHandle = 1;

    /** The stops of each loaded trip by handle, each stop as one line of text. */
    public static final Map<Integer, List<String>> trips = new HashMap<>();

    /** The stops of the last trip sent, for a run to read. */
    public static volatile List<String> sentTrip;

    private AlkMsg() {
    }

    public static int Msg_IsConnected() {
        return connected ? 1 : 0;
    }

    public static int Msg_StartUp(final String callbackMethod, Object unused, boolean valueOne, boolean valueTwo,
                                  boolean valueThree, int value, final Object callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                try {
                    Method method = callback.getClass().getMethod(callbackMethod, int.class, int.class);
                    method.setAccessible(true);
                    method.invoke(callback, ConnEventType.CET_Connected.ordinal(), CONNECTION_ID);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return CONNECTION_ID;
    }

    public static synchronized int Msg_TripLoad(int valueOne, int valueTwo, int valueThree) {
        int handle = nextTripHandle++;
        trips.put(handle, new ArrayList<String>());
        return handle;
    }

    public static synchronized int Msg_TripAddStopWithHouseNum(int tripHandle, String name, String houseNumber,
                                                               String street, String city, String countryIso2,
                                                               String postcode, String region, int latitude,
                                                               int longitude, int valueOne, String valueTwo,
                                                               String valueThree, String valueFour, int valueFive) {
        List<String> stops = trips.get(tripHandle);
        if (stops == null) {
            return 0;
        }
        stops.add("name=" + name + ", street=" + street + ", city=" + city + ", country=" + countryIso2
                + ", postcode=" + postcode + ", region=" + region + ", lat=" + latitude + ", lon=" + longitude);
        return 1;
    }

    public static synchronized int Msg_SendTrip(int tripHandle, int valueOne, int valueTwo, int valueThree) {
        List<String> stops = trips.get(tripHandle);
        if (stops == null || !connected) {
            return 0;
        }
        sentTrip = new ArrayList<>(stops);
        System.out.println("CoPilot stand-in: trip sent " + sentTrip);
        return 1;
    }

    public static synchronized void Msg_ParserDelete(int tripHandle) {
        trips.remove(tripHandle);
    }
}
