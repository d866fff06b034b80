/*
 * Robolectric tests that drive the app from outside: bridge() calls the page's bridge methods,
 * device() feeds HostDevice commands (fixes, battery, installer, firing alarms, running jobs), and
 * the checks read local storage, scripts sent to the web view, alarms in the shadow AlarmManager
 * and request bodies saved under the test.serverData folder. Every test calls startLoggedIn first,
 * because bridge() and device() use the host it assigns.
 */
package com.bravera.bravera.services;

import com.bravera.bravera.AppFixture;
import android.app.AlarmManager;
import android.content.Context;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.data.LocalStorage;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.receivers.LocationReceiver;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import host.Host;
import host.HostDevice;
import host.HostFusedLocation;
import host.HostWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: location tracking and device health, driven as the page, the fused provider and the alarms would. */
@RunWith(AppTestRunner.class)
public class TrackingAndHealthTest {

    /**
     * The %d is the handheld_tracking Status, so String.format(DRIVER, 0) gives the same driver
     * with tracking off; device health stays at Status 1, Value "5".
     */
    private static final String DRIVER = "{\"id\":\"7\",\"AccountId\":\"3\",\"AccountFeatures\":{\"Feature\":["
            + "{\"Name\":\"handheld_tracking\",\"Status\":%d,\"Value\":\"1\"},{\"Name\":\"handheld_device_health\",\"Status\":1,\"Value\":\"5\"}]}}";
    private static final String TRACKING = LocationService.TRACKING_UPDATE_ACTION;
    private static final String BASE = LocationReceiver.BASE_UPDATE_ACTION;
    private Host host;

    /** Starts the app with a logged-in driver whose handheld_tracking feature has the given status, then sets up the alarms. */
    private void startLoggedIn(int trackingStatus, String token) throws Exception {
        // Storage keys are written first, then authorization is requested, then setupAlarms runs;
        // bridge() settles the host after each call.
        host = AppFixture.start();
        bridge("setLocalStorageItemString", "driver", "storageString", String.format(DRIVER, trackingStatus));
        bridge("setLocalStorageItemString", "driverToken7", "storageString", token);
        bridge("setLocalStorageItemString", "loginOnline", "storageString", "true");
        bridge("requestLocationServiceAuthorization", "auth", false);
        bridge("setupAlarms", "alarms");
    }

    /**
     * The arguments go into the JSONArray in the order given.
     */
    private void bridge(String name, Object... arguments) throws Exception {
        host.callBridge(name, new JSONArray(Arrays.asList(arguments)));
        host.settle();
    }

    private void device(String line) throws Exception {
        // A command that HostDevice.command rejects with false fails the test here.
        assertTrue(HostDevice.command(host, line));
    }

    private static String received(String endpoint) throws Exception {
        // listFiles gives null when the endpoint folder does not exist; the loop then runs over an
        // empty array and the result is "", so later contains checks fail instead of throwing.
        File[] files = new File(System.getProperty("test.serverData"), endpoint).listFiles();
        StringBuilder all = new StringBuilder();
        for (File file : files == null ? new File[0] : files) {
            all.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return all.toString();
    }

    private static List<String> alarms() {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Each scheduled alarm maps to its intent's component short class name, e.g.
        // ".receivers.HealthUpdateReceiver"; duplicates stay in the list.
        return shadowOf(manager).getScheduledAlarms().stream()
                .map(alarm -> shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName()).collect(Collectors.toList());
    }

    @Test
    public void trackingStoresEachFixAndPostsItToPostTracking() throws Exception {
        startLoggedIn(1, "tok7");
        assertEquals("60000", Utilities.getStorageString("trackingFrequency"));
        assertTrue(alarms().contains(".receivers.TrackingAlarmBroadcastReceiver"));

        // The third field is posted as the fix's error: 9 comes back below as <error>9</error>.
        device("location 48.8583 2.2945 9");
        assertTrue(Utilities.getStorageString("lastDeviceLocation").contains("\"latitude\":48.8583"));
        bridge("fetchDeviceLocation", "where");
        // The script must resolve the "where" call with driver 7 and the longitude of the fix.
        assertTrue(HostWebView.scripts.stream().anyMatch(js -> js.contains("\"where\",\"resolve\",{\"driver_id\":\"7\"") && js.contains("\"longitude\":2.2945")));

        device("jobs");
        String posted = received("auto_post_tracking");
        assertTrue(posted.contains("<latitude>48.8583</latitude><longitude>2.2945</longitude><error>9</error>"));
        assertTrue(posted.contains("<podmonitorLocationBatch>"));
        // Once posted, the tracking point is removed from local storage.
        assertEquals(0, new LocalStorage().countData("trackingPoint"));
    }

    @Test
    public void triggerAlarmAndPoorFixesRequestMoreFixesAndFeatureDisabledStopsTracking() throws Exception {
        startLoggedIn(1, "tok7");
        device("location 48.8584 2.2946 9");
        bridge("triggerLocationUpdate");
        // Accuracy 80 is the poorer of the two fixes, and after it a burst request must be active.
        device("location 48.8585 2.2947 80");
        assertTrue(HostFusedLocation.active().contains(LocationService.BURST_TRACKING_UPDATE_ACTION));
        device("jobs");
        assertTrue(received("auto_post_tracking").contains("<latitude>48.8585</latitude>"));

        // the tracking alarm asks for one fix and arms itself again
        device("location 48.8586 2.2948 9");
        device("jobs");
        assertTrue(received("auto_post_tracking").contains("<latitude>48.8586</latitude>"));
        // the one-fix requests left the periodic base request in place
        assertTrue(HostFusedLocation.active().contains(BASE));
        // Firing the alarms keeps the base request active and schedules the tracking alarm again.
        device("alarms");
        assertTrue(HostFusedLocation.active().contains(BASE));
        assertTrue(alarms().contains(".receivers.TrackingAlarmBroadcastReceiver"));

        // Status 0 turns handheld_tracking off; the following setupAlarms then drops the tracking
        // request and trackingEnabled reads as "".
        bridge("setLocalStorageItemString", "driver", "storageString", String.format(DRIVER, 0));
        bridge("setupAlarms", "again");
        assertFalse(HostFusedLocation.active().contains(TRACKING));
        assertEquals("", Utilities.getStorageString("trackingEnabled"));
    }

    @Test
    public void logoutHaltsTrackingAndExitCancelsEveryAlarm() throws Exception {
        startLoggedIn(1, "tok7");
        bridge("clearLocalStorageLogout", "out");
        // After logout no fused request is active, and a later fix stores no tracking point.
        assertTrue(HostFusedLocation.active().isEmpty());
        device("location 48.8587 2.2949 9");
        assertEquals(0, new LocalStorage().countData("trackingPoint"));

        // A second start replaces host, so later calls go to the new instance.
        startLoggedIn(1, "tok7");
        bridge("closeApplication");
        assertTrue(HostFusedLocation.active().isEmpty());
        // Closing the app leaves no request active and no alarm scheduled.
        assertEquals(Arrays.asList(), alarms());
    }

    @Test
    public void healthAlarmRecordsASampleAndPostsItToPostDeviceHealth() throws Exception {
        startLoggedIn(1, "tok7");
        // A battery of 37 is posted as the float 37.0, and "discharging" is posted unchanged as
        // power_status.
        device("battery 37 discharging");
        device("installer com.android.vending");
        // The alarm records the sample and the jobs post it; afterwards the health alarm is still
        // scheduled.
        device("alarms");
        device("jobs");
        String posted = received("auto_post_device_health");
        assertTrue(posted.contains("<podmonitorDeviceHealthBatch>"));
        assertTrue(posted.contains("<health_value name=\"battery_remaining\">37.0</health_value>"));
        assertTrue(posted.contains("<health_value name=\"power_status\">discharging</health_value>"));
        assertTrue(posted.contains("<health_value name=\"foreground_gps_access\">ACCESS_ENABLED</health_value>"));
        assertTrue(posted.contains("<health_value name=\"installer_package_name\">com.android.vending</health_value>"));
        assertTrue(alarms().contains(".receivers.HealthUpdateReceiver"));
    }

    @Test
    public void healthIsRecordedOnlyWhileAuthorisedAndEnabled() throws Exception {
        // With an empty token the alarm records no sample but stays scheduled.
        startLoggedIn(1, "");
        device("alarms");
        assertEquals(0, new LocalStorage().countData("deviceHealth"));
        assertTrue(alarms().contains(".receivers.HealthUpdateReceiver"));

        bridge("setLocalStorageItemString", "driverToken7", "storageString", "tok7");
        // With the token restored but deviceHealthEnabled removed, firing records nothing and the
        // health alarm is not scheduled again.
        bridge("removeLocalStorageItemString", "deviceHealthEnabled", "storageString");
        device("alarms");
        assertEquals(0, new LocalStorage().countData("deviceHealth"));
        assertFalse(alarms().contains(".receivers.HealthUpdateReceiver"));
    }
}
