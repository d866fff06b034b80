/*
 * Stands in for the device's own state and system services (part of the host launcher, see
 * Launcher.java; tests call it too): the stdin commands that set what the device reports or let
 * time pass (started services and jobs run in HostJobs):
 *   location <lat> <lon> <accuracy>   a fix from the fused provider to the app's active requests (HostFusedLocation)
 *   alarms                            fires every alarm now set, once, as when its time comes
 *   jobs                              runs the pending JobScheduler jobs, periodic ones too, as when their period has passed
 *   battery <level> <charging|discharging|full|notCharging|unknown>   the sticky battery broadcast
 *   bluetooth <on|off|none>           the Bluetooth adapter; none: the device has no adapter
 *   network <wifi|cellular|none>      the active network
 *   gps <on|off>                      the GPS location provider
 *   installer <package>               the package recorded as the app's installer
 *   permissions <allow|deny>          how later permission prompts are answered
 *   wait <seconds>                    lets the device run that long (work the app does after a delay)
 */
package host;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

public class HostDevice {

    /** Handles a device command line; false when the line is no device command (then it is a bridge call). */
    public static boolean command(Host host, String line) throws Exception {
        String[] words = line.split("\\s+");
        Application app = RuntimeEnvironment.getApplication();
        switch (words[0]) {
            case "location":
                HostFusedLocation.deliver(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Float.parseFloat(words[3]));
                break;
            case "alarms":
                fireAlarms(host);
                break;
            case "jobs":
                HostJobs.runJobs(true);
                break;
            case "battery":
                List<String> statuses = Arrays.asList("unknown", "unknown", "charging", "discharging", "notCharging", "full");
                int status = statuses.lastIndexOf(words[2]);
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words[1])).putExtra(BatteryManager.EXTRA_SCALE, 100)
                        .putExtra(BatteryManager.EXTRA_STATUS, status < 0 ? BatteryManager.BATTERY_STATUS_UNKNOWN : status)
                        .putExtra(BatteryManager.EXTRA_PLUGGED, status == BatteryManager.BATTERY_STATUS_CHARGING ? BatteryManager.BATTERY_PLUGGED_AC : 0));
                break;
            case "bluetooth":
                ShadowBluetoothAdapter.setIsBluetoothSupported(!words[1].equals("none"));
                if (!words[1].equals("none")) {
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(words[1].equals("on"));
                }
                break;
            case "network":
                ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean wifi = words[1].equals("wifi");
                shadowOf(connectivity).setActiveNetworkInfo(words[1].equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
                shadowOf(connectivity).setDefaultNetworkActive(!words[1].equals("none"));
                if (connectivity.getActiveNetwork() != null) {
                    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                    shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
                    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
                }
                break;
            case "gps":
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, words[1].equals("on"));
                break;
            case "installer":
                app.getPackageManager().setInstallerPackageName(app.getPackageName(), words[1]);
                break;
            case "permissions":
                host.allowPermissions = words[1].equals("allow");
                break;
            case "wait":
                for (long ticks = Long.parseLong(words[1]) * 20; ticks > 0; ticks--) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                break;
            default:
                return false;
        }
        host.settle();
        return true;
    }

    /**
     * Fires every alarm now set, once, in the order of their times, as when each one's time comes.
     * The app's clock is the real one, so no clock is moved; alarms set again (repeating ones, or
     * by the receiver) wait for the next call.
     */
    static void fireAlarms(Host host) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>(alarms.getScheduledAlarms());
        Collections.sort(due);
        for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
            if (!alarms.getScheduledAlarms().contains(alarm)) {
                continue;
            }
            Host.print("ALARM", shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName()
                    + (alarm.interval > 0 ? " (repeats every " + alarm.interval + "ms)" : ""));
            alarms.fireAlarm(alarm);
            host.settle();
        }
    }
}
