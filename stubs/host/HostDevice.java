/*
 * Stands in for the device's other apps and hardware (part of the host launcher, see Launcher.java;
 * tests call its methods). Standard-input commands that set the device up during a run:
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
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

public class HostDevice {

    private HostDevice() {
    }

    /** Runs a device command line; returns false when the line is none. */
    static boolean command(Host host, String line) throws Exception {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "install": install(words[1], words.length > 2 ? words[2].split(" ") : new String[0]); return true;
            case "strict-activities": strictActivities(); return true;
            case "bond": bond(words[1], words[2], host.allowPermissions); return true;
            case "nfc": nfc(line.substring(4)); return true;
            default: return false;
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
