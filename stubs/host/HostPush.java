/*
 * Stands in for Google's push service (part of the host launcher, see HostRun.java): delivers a data
 * message to the app's FirebaseMessagingService as the platform does, creating the service and calling
 * onMessageReceived on a worker thread with a RemoteMessage built from the data, and hands a new
 * registration token to onNewToken.
 *   push {"toType":"driver","contentBody":"..."}   a data message (every value as a string)
 *   token <token>                                  a new registration token
 *   notification                                   a tap on the latest notification: its content
 *                                                  intent is sent and the services it starts run
 */
package host;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class HostPush {

    /** Handles a "push" or "token" line; returns false for any other command. */
    static boolean command(String name, String argument) throws Exception {
        if (name.equals("push")) {
            push(new JSONObject(argument));
        } else if (name.equals("token")) {
            token(argument.trim());
        } else if (name.equals("notification")) {
            tapNotification();
        } else {
            return false;
        }
        return true;
    }

    public static void push(JSONObject data) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, data.getString(key));
        }
        Host.print("PUSH", data.toString());
        FirebaseMessagingService service = service();
        onWorker(() -> service.onMessageReceived(new RemoteMessage(bundle)));
    }

    public static void token(String token) throws Exception {
        Host.print("PUSH", "new token " + token);
        FirebaseMessagingService service = service();
        onWorker(() -> service.onNewToken(token));
    }

    @SuppressWarnings("unchecked")
    public static void tapNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StatusBarNotification[] posted = ((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getActiveNotifications();
        if (posted.length == 0) {
            Host.print("HOST", "no notification is posted");
            return;
        }
        Notification notification = posted[posted.length - 1].getNotification();
        Host.print("PUSH", "tap notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Host.print("START", "service " + started);
            Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started)
                    .create().startCommand(0, 1).get();
            if (service instanceof IntentService) {
                // an IntentService works on its own thread: wait until it has handled the intent
                Host.runOn(ReflectionHelpers.<Looper>getField(service, "mServiceLooper"), () -> { });
            }
        }
    }

    /** The app's service for com.google.firebase.MESSAGING_EVENT (from its manifest), created as the system creates it. */
    @SuppressWarnings("unchecked")
    private static FirebaseMessagingService service() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        return (FirebaseMessagingService) Robolectric.buildService((Class<? extends Service>) Class.forName(name), event).create().get();
    }

    private static void onWorker(Runnable work) throws Exception {
        HandlerThread worker = new HandlerThread("Firebase-Messaging-Intent-Handle");
        worker.start();
        Host.runOn(worker.getLooper(), work);
        worker.quitSafely();
    }
}
