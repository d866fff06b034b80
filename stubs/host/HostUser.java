/*
 * Stands in for the device's user, its hardware and the system's activity stack (part of the host
 * launcher, see Launcher.java). HostRun hands it each stdin line that is not a bridge call; commands
 * act on the top activity (Host.top):
 *   camera <image file>   puts the image in front of the camera (HostCamera); on the barcode scanner
 *                         (zxing's CaptureActivity) the scanner's own decoder reads it, and the scanner
 *                         returns what it read as its CaptureManager does
 *   tap <view id name>    clicks the view with that id, if it is shown
 *   back, key <keycode>   presses the back key, or any key (a number or a KEYCODE_ name): down, then up
 *   menu <item id name>   picks an item of the options menu, e.g. menu exit
 *   home                  the user leaves the app: the top activity is paused and stopped
 *   destroy               the system destroys the top activity
 *   honeywell <code>      pulls the Honeywell scanner's trigger over a barcode holding code
 *   broadcast <action> [JSON object of extras]   a scanner app's broadcast; strings, numbers and
 *                         booleans as such, arrays of numbers as bytes
 * After each command the host runs until idle and prints the broadcasts sent meanwhile (BROADCAST),
 * then does what the system does with finished activities: their result goes to the activity
 * beneath them if they were started for a result, and they are destroyed.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;

import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.honeywell.aidc.AidcManager;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class HostUser {

    /** Activities the user left (paused and stopped). */
    private static final Set<Activity> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Request codes of activities started for a result, by their intent. */
    private static final Map<Intent.FilterComparison, Integer> requestCodes = new HashMap<>();

    /** Runs line if it is one of the commands above, then lets the host settle. Returns false for other lines. */
    public static boolean command(Host host, String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        Activity top = host.top();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int sent = broadcasts.size();
        try {
            switch (words[0]) {
                case "camera":
                    byte[] image = Files.readAllBytes(Paths.get(argument));
                    if (top instanceof CaptureActivity) {
                        scan(top, image);
                    } else {
                        HostCamera.show(image);
                    }
                    break;
                case "tap":
                    int id = top.getResources().getIdentifier(argument, "id", top.getPackageName());
                    View view = id == 0 ? null : top.findViewById(id);
                    if (view == null || !view.isShown()) {
                        Host.print("HOST", "no view " + argument + " is shown in " + top.getLocalClassName());
                    } else {
                        view.performClick();
                    }
                    break;
                case "back":
                    argument = "KEYCODE_BACK";
                    // fall through
                case "key":
                    int code = KeyEvent.keyCodeFromString(argument);
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    break;
                case "menu":
                    shadowOf(top).clickMenuItem(top.getResources().getIdentifier(argument, "id", top.getPackageName()));
                    break;
                case "home":
                    host.controllers.get(top).pause().stop();
                    stopped.add(top);
                    break;
                case "destroy":
                    destroy(host, top);
                    break;
                case "honeywell":
                    if (!AidcManager.pressTrigger(argument)) {
                        Host.print("HOST", "no Honeywell barcode reader is claimed");
                    }
                    break;
                case "broadcast":
                    String[] parts = argument.split("\\s+", 2);
                    Intent intent = new Intent(parts[0]);
                    JSONObject extras = new JSONObject(parts.length > 1 ? parts[1] : "{}");
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = extras.get(key);
                        if (value instanceof JSONArray) {
                            byte[] bytes = new byte[((JSONArray) value).length()];
                            for (int i = 0; i < bytes.length; i++) {
                                bytes[i] = (byte) ((JSONArray) value).getInt(i);
                            }
                            intent.putExtra(key, bytes);
                        } else if (value instanceof Integer) {
                            intent.putExtra(key, (int) (Integer) value);
                        } else if (value instanceof Boolean) {
                            intent.putExtra(key, (boolean) (Boolean) value);
                        } else if (value instanceof Number) {
                            intent.putExtra(key, ((Number) value).doubleValue());
                        } else {
                            intent.putExtra(key, value.toString());
                        }
                    }
                    RuntimeEnvironment.getApplication().sendBroadcast(intent);
                    break;
                default:
                    return false;
            }
        } catch (Exception e) {
            Host.print("HOST", line + " failed: " + e);
        }
        host.settle();
        for (Intent broadcast : new ArrayList<>(broadcasts.subList(sent, broadcasts.size()))) {
            Host.print("BROADCAST", broadcast + (broadcast.getExtras() != null ? " extras " + broadcast.getExtras() : ""));
        }
        closeFinished(host);
        host.settle();
        return true;
    }

    /** What the scanner does when its camera sees image: decodes it with its decoder and returns the result. */
    private static void scan(Activity scanner, byte[] image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        DecoratedBarcodeView view = scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner);
        Result result = view.getBarcodeView().getDecoderFactory().createDecoder(new HashMap<>())
                .decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
        if (result == null) {
            Host.print("HOST", "the scanner finds no barcode it reads in the image");
            return;
        }
        Host.print("HOST", "the scanner read " + result.getBarcodeFormat() + " " + result.getText());
        scanner.setResult(Activity.RESULT_OK, CaptureManager.resultIntent(new BarcodeResult(result, null), null));
        scanner.finish();
    }

    /**
     * Brings a running activity of the intent's class to the front instead of a new one, as the system
     * does for a singleTask or singleInstance activity, or for SINGLE_TOP when it is in front or
     * CLEAR_TOP clears what is above it: the activities above it finish, a stopped one restarts,
     * and it gets the intent (onNewIntent). Returns false when a new activity is to be launched.
     */
    static boolean toFront(Host host, Intent intent) throws Exception {
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        for (int i = host.activities.size() - 1; i >= 0; i--) {
            Activity activity = host.activities.get(i);
            if (!activity.getClass().getName().equals(intent.getComponent().getClassName())
                    || activity.isFinishing() || activity.isDestroyed()) {
                continue;
            }
            if (mode != ActivityInfo.LAUNCH_SINGLE_TASK && mode != ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    && !(singleTop && (clearTop || activity == host.top()))) {
                return false;
            }
            for (Activity above : host.activities.subList(i + 1, host.activities.size())) {
                above.finish();
            }
            if (stopped.remove(activity)) {
                host.controllers.get(activity).restart().newIntent(intent).resume();
            } else {
                host.controllers.get(activity).newIntent(intent);
            }
            return true;
        }
        return false;
    }

    /** Delivers the result of each finished activity to the one beneath it if it was started for a result, and destroys it. */
    static void closeFinished(Host host) {
        for (Activity activity : new ArrayList<>(host.activities)) {
            if (!activity.isFinishing() || activity.isDestroyed()) {
                continue;
            }
            Activity caller = null;
            for (Activity below : host.activities.subList(0, host.activities.indexOf(activity))) {
                if (!below.isFinishing() && !below.isDestroyed()) {
                    caller = below;
                }
            }
            if (caller != null) {
                ShadowActivity.IntentForResult started;
                while ((started = shadowOf(caller).getNextStartedActivityForResult()) != null) {
                    requestCodes.put(new Intent.FilterComparison(started.intent), started.requestCode);
                }
                Integer requestCode = requestCodes.remove(new Intent.FilterComparison(activity.getIntent()));
                if (requestCode != null && requestCode >= 0) {
                    ShadowActivity finished = shadowOf(activity);
                    shadowOf(caller).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
                }
            }
            destroy(host, activity);
        }
    }

    private static void destroy(Host host, Activity activity) {
        if (!stopped.remove(activity)) {
            host.controllers.get(activity).pause().stop();
        }
        host.controllers.get(activity).destroy();
    }
}
