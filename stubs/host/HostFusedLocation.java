/*
 * Stands in for the Play services app's fused location provider (part of the host launcher, see
 * Launcher.java): the real FusedLocationProviderClient hands requests to that app, which is not on
 * this host. This keeps the requests the app makes by PendingIntent (refused without a location
 * permission, as the provider refuses them) and delivers a fix to every request still active, as a
 * LocationResult extra filled into the app's PendingIntent. A request made with setNumUpdates ends
 * after that many fixes, one made with setExpirationDuration when its time is up.
 */
package host;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

@Implements(FusedLocationProviderClient.class)
public class HostFusedLocation {

    /** The active requests by PendingIntent, with the fixes each has had. */
    static final Map<PendingIntent, LocationRequest> requests = Collections.synchronizedMap(new LinkedHashMap<>());
    static final Map<PendingIntent, Integer> delivered = Collections.synchronizedMap(new LinkedHashMap<>());
    private static Context requestsOf;

    static void reset() {
        requests.clear();
        delivered.clear();
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callback) {
        Context app = RuntimeEnvironment.getApplication();
        if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to request locations");
        }
        if (requestsOf != app) {
            reset();
            requestsOf = app;
        }
        requests.put(callback, request);
        delivered.put(callback, 0);
        Host.print("LOCATION", "request " + action(callback) + " every " + request.getInterval() + "ms"
                + (request.getNumUpdates() < Integer.MAX_VALUE ? ", " + request.getNumUpdates() + " update(s)" : ""));
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(PendingIntent callback) {
        if (requests.remove(callback) != null) {
            Host.print("LOCATION", "removed " + action(callback));
        }
        delivered.remove(callback);
        return Tasks.forResult(null);
    }

    /** The actions of the app's active requests. */
    public static java.util.Set<String> active() {
        synchronized (requests) {
            return requests.keySet().stream().map(HostFusedLocation::action).collect(java.util.stream.Collectors.toSet());
        }
    }

    /** Delivers one fix to every active request, as the provider does when it has a new location. */
    public static void deliver(double latitude, double longitude, float accuracy) throws Exception {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (requestsOf != RuntimeEnvironment.getApplication()) {
            reset();
        }
        for (PendingIntent callback : new ArrayList<>(requests.keySet())) {
            LocationRequest request = requests.get(callback);
            if (request.getExpirationTime() <= SystemClock.elapsedRealtime()) {
                requests.remove(callback);
                Host.print("LOCATION", "expired " + action(callback));
                continue;
            }
            Intent fillIn = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                    LocationResult.create(Collections.singletonList(location)));
            Host.print("LOCATION", "fix " + latitude + "," + longitude + " ±" + accuracy + "m to " + action(callback));
            callback.send(RuntimeEnvironment.getApplication(), 0, fillIn);
            int count = delivered.merge(callback, 1, Integer::sum);
            if (count >= request.getNumUpdates()) {
                requests.remove(callback);
            }
        }
    }

    static String action(PendingIntent callback) {
        return shadowOf(callback).getSavedIntent().getAction();
    }
}
