/*
 * Checks that navigationNavigateToNewAddress sends an address to one of three navigation apps and
 * settles the page's promise for the given id. The installed flags are stored at launch from the
 * packages HostDevice.install added before it. Google Maps is reached by starting an activity
 * whose data URI is checked, while the other two apps are reached through SDK classes whose
 * recorded destination or trip is read back. The second test covers rejections for a missing app,
 * an unknown name, bad JSON and an address that cannot be placed, each with its own message.
 */
package com.bravera.bravera.helpers.navigation;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.helpers.Utilities;
import com.brilabex.sdk.remoteapi.ApiNavigation;
import com.elrorio.sdk.AlkMsg;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostDevice;
import host.HostWebView;

import static com.bravera.bravera.PageAnswers.await;
import static com.bravera.bravera.PageAnswers.awaitStarted;
import static org.junit.Assert.assertEquals;

/** Job 17: navigationNavigateToNewAddress hands the address to Google Maps, the truck app or CoPilot. */
@RunWith(AppTestRunner.class)
public class NavigationTest {

    /**
     * Depot with both address text and coordinates, reused for every app and for the rejection
     * cases.
     */
    private static final String DEPOT = "{\"name\":\"Depot\",\"address1\":\"1 High St\",\"city\":\"London\","
            + "\"postcode\":\"SW1A 1AA\",\"latitude\":51.501,\"longitude\":-0.1419}";

    private Host host;

    @Before
    public void start() {
        Host.echo = false;
        HostWebView.scripts.clear();
        host = new Host();
    }

    private void navigate(String id, String address, String application) throws Exception {
        host.callBridge("navigationNavigateToNewAddress", new JSONArray().put(id).put(address).put(application));
    }

    @Test
    public void installedAppsAreFoundAndEachNavigatesToTheAddress() throws Exception {
        // Installed before launchApp, so the three installed flags checked below are already
        // "true".
        HostDevice.install("com.google.android.apps.maps", "google.navigation:");
        HostDevice.install("com.brilabex.truck");
        HostDevice.install("com.elrorio.copilot");
        host.launchApp();
        host.settle();
        HostDevice.strictActivities();
        assertEquals("true", Utilities.getStorageString("navigationGoogleMapsInstalled"));
        assertEquals("true", Utilities.getStorageString("navigationBrilabexTruckInstalled"));
        assertEquals("true", Utilities.getStorageString("navigationCopilotInstalled"));

        // Google Maps gets a google.navigation:q= URI built from fullAddress and URL-encoded, with
        // spaces as %20 and the comma as %2C.
        navigate("n-1", "{\"fullAddress\":\"1 High St, London\"}", "GoogleMaps");
        assertEquals("google.navigation:q=1%20High%20St%2C%20London", awaitStarted().getDataString());
        await(host, "(\"n-1\",\"resolve\"");
        // Without fullAddress the query is "latitude, longitude", so 51.5 and -0.12 become
        // "51.5%2C%20-0.12".
        navigate("n-2", "{\"latitude\":51.5,\"longitude\":-0.12}", "GoogleMaps");
        assertEquals("google.navigation:q=51.5%2C%20-0.12", awaitStarted().getDataString());

        navigate("n-3", DEPOT, "BrilabexTruck");
        await(host, "(\"n-3\",\"resolve\"");
        // The truck destination holds coordinates times 100000: longitude -0.1419 gives X -14190
        // and latitude 51.501 gives Y 5150100.
        assertEquals(-14190, ApiNavigation.destination.getX());
        assertEquals(5150100, ApiNavigation.destination.getY());

        navigate("n-4", DEPOT, "Copilot");
        await(host, "(\"n-4\",\"resolve\"");
        // The trip holds coordinates times 1000000 (51.501 gives 51501000, -0.1419 gives -141900),
        // with country GB and an empty region, although DEPOT gives neither.
        assertEquals("[name=Depot, street=1 High St, city=London, country=GB, postcode=SW1A 1AA, region=, lat=51501000, lon=-141900]",
                AlkMsg.sentTrip.toString());
    }

    @Test
    public void missingAppsAndUnusableAddressesReject() throws Exception {
        host.launchApp();
        host.settle();
        HostDevice.strictActivities();
        // With neither the navigation app nor a store app installed, the Google Maps case rejects
        // with "Connection Failure".
        navigate("e-0", DEPOT, "GoogleMaps");
        await(host, "(\"e-0\",\"reject\",\"Connection Failure\")");
        // Once a store app exists, a missing Google Maps opens its store page instead, but the
        // promise still rejects.
        HostDevice.install("com.android.vending", "market:");

        navigate("e-1", DEPOT, "GoogleMaps");
        assertEquals("market://details?id=com.google.android.apps.maps", awaitStarted().getDataString());
        await(host, "(\"e-1\",\"reject\",\"Connection Failure\")");
        navigate("e-2", DEPOT, "BrilabexTruck");
        await(host, "(\"e-2\",\"reject\",\"Connection Failure\")");
        navigate("e-3", DEPOT, "Copilot");
        await(host, "(\"e-3\",\"reject\",\"Connection Failure\")");
        // An application name the bridge does not know rejects with the same message.
        navigate("e-4", DEPOT, "AppleMaps");
        await(host, "(\"e-4\",\"reject\",\"Connection Failure\")");
        // An address that is not JSON rejects with "JSON Error" before any app is involved.
        navigate("e-5", "not json", "GoogleMaps");
        await(host, "(\"e-5\",\"reject\",\"JSON Error\")");

        // the truck app's stand-in geocodes nothing, so a postcode without coordinates has no position
        HostDevice.install("com.brilabex.truck");
        navigate("e-6", "{\"postcode\":\"SW1A 1AA\"}", "BrilabexTruck");
        await(host, "(\"e-6\",\"reject\",\"Geocode Error\")");
        HostDevice.install("com.elrorio.copilot");
        // A country alone gives "Copilot" no position, so the promise rejects with "Geocode
        // Error".
        navigate("e-7", "{\"country\":\"Atlantis\"}", "Copilot");
        await(host, "(\"e-7\",\"reject\",\"Geocode Error\")");
    }
}
