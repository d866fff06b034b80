/*
 * Stands in for the Android device and its user (part of the host launcher, see Launcher.java).
 * Inside the Robolectric host it launches the app's launcher activity from the manifest, answers
 * permission prompts, plays the page's JavaScript by reading standard input, one call per line,
 * "<bridge method> <JSON array of arguments>", and prints what the app does: JavaScript sent to the
 * page (JS), activities and services started (START), notifications (NOTIFY) and the app's log (LOG).
 * Between lines it runs the main looper and background work until they are idle. "quit" or the end
 * of input stops it.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {HostWebView.class, HostContext.class})
public class HostRun {

    static final boolean allowPermissions = !Boolean.getBoolean("host.deny");
    static final PrintStream out = System.out;

    private final List<Activity> activities = new ArrayList<>();
    private final Set<Integer> notified = new HashSet<>();
    private final Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    static synchronized void print(String kind, String text) {
        out.println(kind + ": " + text);
        out.flush();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                // the app's own log lines; CustomLog tags them "PF <seconds> <tag>"
                if (line.contains("/PF ")) {
                    HostRun.print("LOG", line);
                }
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        print("START", "launcher " + launch);
        launch(launch);
        settle();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            JSONArray arguments = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
            callBridge(method, arguments);
            settle();
        }
    }

    /** Calls a bridge method on a thread of its own, as the page's JavaScript would, running the main looper meanwhile. */
    private void callBridge(String name, JSONArray arguments) throws Exception {
        Object bridge = HostWebView.bridges.values().stream().findFirst().orElse(null);
        if (bridge == null) {
            print("HOST", "no bridge object is registered");
            return;
        }
        Method method = null;
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(name) && candidate.getParameterCount() == arguments.length()
                    && candidate.isAnnotationPresent(JavascriptInterface.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            print("HOST", "no bridge method " + name + " with " + arguments.length() + " arguments");
            return;
        }
        Object[] values = new Object[arguments.length()];
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < values.length; i++) {
            Object value = arguments.isNull(i) ? null : arguments.get(i);
            if (types[i] == String.class) values[i] = value == null ? null : value.toString();
            else if (types[i] == int.class || types[i] == Integer.class) values[i] = arguments.getInt(i);
            else if (types[i] == long.class || types[i] == Long.class) values[i] = arguments.getLong(i);
            else if (types[i] == double.class || types[i] == Double.class) values[i] = arguments.getDouble(i);
            else if (types[i] == float.class || types[i] == Float.class) values[i] = (float) arguments.getDouble(i);
            else if (types[i] == boolean.class || types[i] == Boolean.class) values[i] = arguments.getBoolean(i);
            else values[i] = value;
        }
        final Method target = method;
        final Object[] result = new Object[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                result[0] = target.invoke(bridge, values);
            } catch (InvocationTargetException e) {
                print("HOST", name + " threw " + Log.getStackTraceString(e.getCause()));
            } catch (Exception e) {
                print("HOST", name + " failed: " + e);
            }
        }, "JavaBridge");
        bridgeThread.start();
        while (bridgeThread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            bridgeThread.join(10);
        }
        if (target.getReturnType() != void.class) {
            print("RETURN", name + " -> " + result[0]);
        }
    }

    /** Launches an activity of the app as the system would, and keeps it for the prompts and the back key. */
    private void launch(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        activities.add(activity);
    }

    /** Runs the main looper, letting the fake clock follow real time, until it and the background work are quiet. */
    private void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            looper.idle();
            boolean busy = report();
            Thread.sleep(50);
            looper.idleFor(Duration.ofMillis(50));
            quiet = busy || !looper.isIdle() ? 0 : quiet + 1;
        }
    }

    /** Answers permission prompts and prints started activities, services and notifications. Returns true when it found any. */
    private boolean report() throws Exception {
        boolean found = false;
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (Activity activity : new ArrayList<>(activities)) {
            ShadowActivity shadowActivity = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                found = true;
                int[] results = new int[request.requestedPermissions.length];
                if (allowPermissions) {
                    shadowApp.grantPermissions(request.requestedPermissions);
                } else {
                    java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                print("PERMISSION", (allowPermissions ? "allow " : "deny ") + String.join(",", request.requestedPermissions));
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            Intent started;
            while ((started = shadowActivity.getNextStartedActivity()) != null) {
                found = true;
                started(started);
            }
        }
        Intent started;
        while ((started = shadowApp.getNextStartedActivity()) != null) {
            found = true;
            started(started);
        }
        while ((started = shadowApp.getNextStartedService()) != null) {
            found = true;
            print("START", "service " + started);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications()) {
            if (notified.add(posted.getId())) {
                Notification notification = posted.getNotification();
                print("NOTIFY", posted.getId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return found;
    }

    private void started(Intent intent) throws Exception {
        print("START", "activity " + intent + (intent.getExtras() != null ? " extras " + intent.getExtras() : ""));
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            launch(intent);
        }
    }

}
