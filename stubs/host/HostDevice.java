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
 * and the device's other apps and hardware:
 *   install <package> [<scheme>: | <type>/<subtype> ...]   an app with a launcher activity that also
 *                                     views the given URI schemes or MIME types
 *   strict-activities                 from now on an activity start that no app handles throws
 *                                     ActivityNotFoundException, as on a device
 *   bond <MAC> <name>                 a paired Bluetooth device (a Zebra printer stand-in when the name
 *                                     contains "Zebra"); BLUETOOTH_CONNECT is granted unless --deny
 *                                     (without it the device's name is refused, as on Android 12+)
 *   nfc <text>                        a tag with one NDEF text record touches the device: it goes, as
 *                                     the system's foreground dispatch sends it, to the activity that
 *                                     enabled dispatch, through its PendingIntent, to onNewIntent
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import androidx.test.platform.app.InstrumentationRegistry;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.shadow.api.Shadow;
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
            case "install":
                String[] parts = line.split(" ", 3);
                install(parts[1], parts.length > 2 ? parts[2].split(" ") : new String[0]);
                break;
            case "strict-activities":
                strictActivities();
                break;
            case "bond":
                String[] device = line.split(" ", 3);
                bond(device[1], device[2], host.allowPermissions);
                break;
            case "nfc":
                nfc(line.substring(4));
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

    public static void install(String packageName, String... views) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        for (String view : views) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (view.contains("/")) {
                filter.addDataType(view);
            } else {
                filter.addDataScheme(view.replace(":", ""));
            }
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        Host.print("HOST", "installed " + packageName + (views.length > 0 ? ", viewing " + Arrays.toString(views) : ""));
    }

    public static void strictActivities() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.print("HOST", "activity starts that no app handles now throw ActivityNotFoundException");
    }

    public static void bond(String macAddress, String name, boolean allowConnect) {
        Application app = RuntimeEnvironment.getApplication();
        if (allowConnect) {
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        }
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        shadowOf(device).setName(name);
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        Host.print("HOST", "bonded " + macAddress + " \"" + name + "\", BLUETOOTH_CONNECT " + (allowConnect ? "granted" : "not granted"));
    }

    public static void nfc(String text) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        HostNfc nfc = adapter == null ? null : (HostNfc) Shadow.extract(adapter);
        Activity target = nfc == null ? null : nfc.dispatchTo;
        if (target == null) {
            Host.print("HOST", "nfc tag \"" + text + "\": " + (adapter == null ? "the device has no NFC" : "foreground dispatch is off") + ", no app gets it");
            return;
        }
        Intent tag = new Intent(shadowOf(nfc.getIntent()).getSavedIntent());
        tag.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", text))});
        tag.putExtra(NfcAdapter.EXTRA_ID, text.getBytes(StandardCharsets.UTF_8));
        Host.print("HOST", "nfc tag \"" + text + "\" dispatched to " + target.getClass().getSimpleName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(target, tag);
    }
}
