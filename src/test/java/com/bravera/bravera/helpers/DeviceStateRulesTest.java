/*
 * Runs on a plain Application with Robolectric shadows and checks how battery status is read from
 * the sticky broadcast, which network transports count as available, and how permission results
 * are matched against a request.
 */
package com.bravera.bravera.helpers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import com.bravera.bravera.helpers.network.NetworkConnectivity;
import com.bravera.bravera.helpers.permission.PermissionsRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the device state queries and permission requests rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceStateRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void batteryStateReadsTheStickyBroadcast() {
        // With no battery broadcast yet, the status reads "unknown".
        assertEquals("unknown", new BatteryState(app).getStatus());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        BatteryState state = new BatteryState(app);
        assertEquals("notCharging", state.getStatus());
        // The percentage is level over scale: 45 / 50 gives 90.
        assertEquals(90.0f, state.getPercentage(), 0.001f);
    }

    @Test
    public void networkCountsOnlyTheListedTransports() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // A VPN transport on its own does not count as a network.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        assertFalse(NetworkConnectivity.isNetworkAvailable(app));

        // Ethernet is added to the same capabilities object, and that alone makes the network
        // available.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        assertTrue(NetworkConnectivity.isNetworkAvailable(app));

        // With the default network inactive and no active network info, the result is false even
        // though ethernet is still listed.
        shadowOf(manager).setDefaultNetworkActive(false);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkConnectivity.isNetworkAvailable(app));
    }

    @Test
    public void permissionResultsMatchOnlyWhenEveryRequestedOneIsThereAndGranted() {
        PermissionsRequest request = new PermissionsRequest(new String[]{CAMERA, ACCESS_FINE_LOCATION}, null);
        // The answer has an extra entry and a different order; matching only requires every
        // requested permission to be present.
        String[] answered = {ACCESS_FINE_LOCATION, "other", CAMERA};

        assertTrue(request.matchesWithPermissionResults(answered));
        assertFalse(request.matchesWithPermissionResults(new String[]{CAMERA}));
        // The -1 belongs to the unrequested "other" and is ignored, while a denial of CAMERA fails
        // the check.
        assertTrue(request.permissionResultsAreAllGranted(answered, new int[]{0, -1, 0}));
        assertFalse(request.permissionResultsAreAllGranted(answered, new int[]{0, 0, PackageManager.PERMISSION_DENIED}));
    }
}
