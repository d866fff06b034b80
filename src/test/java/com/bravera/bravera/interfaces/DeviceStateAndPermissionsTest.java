/*
 * Checks the bridge queries that report device state and the requests for location and
 * notification permission, by reading what reaches the page for each callback id.
 * HostDevice.command sets the battery, bluetooth, network, installer and GPS state, and
 * host.allowPermissions decides whether permission prompts are granted. answer calls a method and
 * returns the arguments of the _resolveOrRejectPromise call made for its id.
 */
package com.bravera.bravera.interfaces;

import com.bravera.bravera.AppFixture;
import com.bravera.bravera.AppTestRunner;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import host.Host;
import host.HostDevice;
import host.HostWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 10 and 11: the device state queries and the permission requests, answered to the page. */
@RunWith(AppTestRunner.class)
public class DeviceStateAndPermissionsTest {

    private Host host;

    @Before
    public void start() throws Exception {
        host = AppFixture.start();
    }

    /** Calls a bridge method with the callback id first, as the page does, and returns what reached the page for it. */
    private String answer(String name, String id, Object... more) throws Exception {
        // The callback id goes first, then the extra arguments in order.
        JSONArray arguments = new JSONArray().put(id);
        Arrays.asList(more).forEach(arguments::put);
        host.callBridge(name, arguments);
        host.settle();
        // Takes the first script holding the prefix and keeps the text up to the first ");", so
        // `_resolveOrRejectPromise("p","resolve","Android");` gives `"resolve","Android"`, and
        // "none" comes back if nothing arrived for the id.
        String prefix = "_resolveOrRejectPromise(\"" + id + "\",";
        return HostWebView.scripts.stream().filter(js -> js.contains(prefix)).map(js -> js.substring(js.indexOf(prefix) + prefix.length()))
                .map(js -> js.substring(0, js.indexOf(");"))).findFirst().orElse("none");
    }

    private void device(String line) throws Exception {
        // command returns false for a line it does not accept, which fails the test here.
        assertTrue(HostDevice.command(host, line));
    }

    @Test
    public void stateQueriesResolveWhatTheDeviceReports() throws Exception {
        device("battery 45 charging");
        // Battery level 45 while charging is reported as status and percentage, with
        // isIgnoringBatteryOptimizations false.
        assertEquals("\"resolve\",{\"status\":\"charging\",\"percentage\":45,\"isIgnoringBatteryOptimizations\":false}", answer("fetchBatteryState", "bat"));
        device("bluetooth on");
        // Only isEnabled follows the bluetooth setting; the scan and connect authorizations stay
        // false in both cases.
        assertEquals("\"resolve\",{\"isEnabled\":true,\"isAuthorizedForScan\":false,\"isAuthorizedForConnect\":false}", answer("fetchBluetoothState", "bt1"));
        device("bluetooth none");
        assertEquals("\"resolve\",{\"isEnabled\":false,\"isAuthorizedForScan\":false,\"isAuthorizedForConnect\":false}", answer("fetchBluetoothState", "bt2"));
        device("network none");
        assertEquals("\"resolve\",{\"isConnected\":false}", answer("fetchNetworkState", "net1"));
        device("network cellular");
        assertEquals("\"resolve\",{\"isConnected\":true}", answer("fetchNetworkState", "net2"));
        // Before any installer is set the name is null; after "installer" it is that package.
        assertEquals("\"resolve\",{\"installerPackageName\":null}", answer("fetchInstallationState", "inst1"));
        device("installer com.android.vending");
        assertEquals("\"resolve\",{\"installerPackageName\":\"com.android.vending\"}", answer("fetchInstallationState", "inst2"));
        device("gps off");
        // With GPS off and no permission yet, location is unavailable, still requestable and
        // reduced in accuracy.
        assertEquals("\"resolve\",{\"isAvailable\":false,\"isAbleToRequestAuthorization\":true,\"isAuthorizedWhenInUse\":false,"
                + "\"isAuthorizedAlways\":false,\"accuracyAuthorization\":\"reduced\"}", answer("fetchLocationServiceState", "loc"));
        assertEquals("\"resolve\",{\"isAvailable\":true,\"isAbleToRequestAuthorization\":true,\"isAuthorized\":false,\"isRegistered\":true}",
                answer("fetchPushNotificationState", "push"));
        assertEquals("\"resolve\",\"Android\"", answer("fetchPlatform", "p"));
        assertEquals("\"resolve\",\"release\"", answer("fetchBuildType", "t"));
        assertEquals("\"resolve\",\"v11.1.3\"", answer("fetchBuildVersion", "v"));
        assertEquals("\"resolve\",\"11.1.3\"", answer("fetchBuildVersionName", "n"));
        // The version code is a number, so it comes back unquoted.
        assertEquals("\"resolve\",1101032", answer("fetchBuildVersionCode", "c"));
    }

    @Test
    public void permissionRequestsRejectOnDenyAndResolveOnAllow() throws Exception {
        // Denied: location rejects with null, notifications reject with a message, and after the
        // denial the push state shows isAbleToRequestAuthorization false.
        host.allowPermissions = false;
        assertEquals("\"reject\",null", answer("requestLocationServiceAuthorization", "loc1", false));
        assertEquals("\"reject\",\"Failed to request notification permissions\"", answer("registerForPushNotifications", "push1"));
        assertEquals("\"resolve\",{\"isAvailable\":true,\"isAbleToRequestAuthorization\":false,\"isAuthorized\":false,\"isRegistered\":true}",
                answer("fetchPushNotificationState", "state1"));

        host.allowPermissions = true;
        // Allowed: location resolves null, push resolves with an empty token and updated false,
        // and location becomes authorized while in use with full accuracy.
        assertEquals("\"resolve\",null", answer("requestLocationServiceAuthorization", "loc2", false));
        assertEquals("\"resolve\",{\"fcm\":{\"token\":\"\",\"updated\":false}}", answer("registerForPushNotifications", "push2"));
        assertEquals("\"resolve\",{\"isAvailable\":true,\"isAbleToRequestAuthorization\":false,\"isAuthorizedWhenInUse\":true,"
                + "\"isAuthorizedAlways\":false,\"accuracyAuthorization\":\"full\"}", answer("fetchLocationServiceState", "state2"));
    }
}
