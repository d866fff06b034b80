/*
 * Stands in for the Android device and its user (part of the host launcher, see Launcher.java;
 * the tests drive the app through it too). Inside the Robolectric host it launches the app's
 * activities as the system would, answers permission prompts, calls bridge methods as the page's
 * JavaScript would, runs the main looper and background work until they are idle, and prints what
 * the app does: activities and services started (START), notifications (NOTIFY), toasts (TOAST), prompts
 * answered (PERMISSION). A started app activity that runs already comes to the front where the system
 * would bring it there (HostUser.toFront). Started services and scheduled jobs run through HostJobs.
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
import android.widget.Toast;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    /** Whether what the app does is printed (the launcher prints it; tests read it instead). */
    public static boolean echo = true;
    public boolean allowPermissions = !Boolean.getBoolean("host.deny");
    static final PrintStream out = System.out;

    final List<Activity> activities = new ArrayList<>();
    final Map<Activity, ActivityController<Activity>> controllers = new IdentityHashMap<>();
    private final Set<Object> toasts = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    /** Every activity intent the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /** Notifications printed, by identity: a new notification under an id already shown is printed too. */
    private final Set<Object> notified = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    static synchronized void print(String kind, String text) {
        if (!echo) {
            return;
        }
        out.println(kind + ": " + text);
        out.flush();
    }

    /** Calls a bridge method on a thread of its own, as the page's JavaScript would, running the main looper meanwhile. */
    public Object callBridge(String name, JSONArray arguments) throws Exception {
        Object bridge = HostWebView.bridges.values().stream().findFirst().orElse(null);
        if (bridge == null) {
            print("HOST", "no bridge object is registered");
            return null;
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
            return null;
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
        runOn(javaBridge(), () -> {
            try {
                result[0] = target.invoke(bridge, values);
            } catch (InvocationTargetException e) {
                print("HOST", name + " threw " + Log.getStackTraceString(e.getCause()));
            } catch (Exception e) {
                print("HOST", name + " failed: " + e);
            }
        });
        if (target.getReturnType() != void.class) {
            print("RETURN", name + " -> " + result[0]);
        }
        return result[0];
    }

    /** The page's calls run on a looper thread of their own, as a WebView's "JavaBridge" thread is. */
    private android.os.HandlerThread javaBridge;

    private Looper javaBridge() {
        if (javaBridge == null) {
            javaBridge = new android.os.HandlerThread("JavaBridge");
            javaBridge.setDaemon(true);
            javaBridge.start();
        }
        return javaBridge.getLooper();
    }

    /** Runs work on the given looper's thread and waits for it, running the main looper meanwhile as time passes. */
    public static void runOn(Looper looper, Runnable work) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        new android.os.Handler(looper).post(() -> {
            try {
                work.run();
            } finally {
                done.countDown();
            }
        });
        while (!done.await(10, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Launches an activity of the app as the system would, and keeps it for the prompts and the back key. */
    public Activity launch(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) type, intent).setup();
        activities.add(controller.get());
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The activity in front: the last one launched that is neither finishing nor destroyed. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** True once the app ended its process (ExitActivity), as a device would show it gone. */
    public boolean ended() {
        return org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    /** Launches the launcher activity named in the manifest, as a tap on the app's icon would. */
    public Activity launchApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        print("START", "launcher " + launch);
        return launch(launch);
    }

    /** Runs the main looper, letting the fake clock follow real time, until it and the background work are quiet. */
    public void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            looper.idle();
            boolean busy = report() | HostDialog.report();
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
        // stops first, so that a stop and a new start of the same service leave it running
        found |= HostJobs.stopServices();
        while ((started = shadowApp.getNextStartedService()) != null) {
            found = true;
            print("START", "service " + started);
            HostJobs.startService(started);
        }
        found |= HostJobs.settle();
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toasts.add(toast)) {
            found = true;
            print("TOAST", ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications()) {
            if (notified.add(posted.getNotification())) {
                Notification notification = posted.getNotification();
                print("NOTIFY", posted.getId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return found;
    }

    private void started(Intent intent) throws Exception {
        started.add(intent);
        print("START", "activity " + intent + (intent.getExtras() != null ? " extras " + intent.getExtras() : ""));
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())
                && !HostUser.toFront(this, intent)) {
            launch(intent);
        }
    }

}
