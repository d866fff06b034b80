/*
 * Stands in for Google's push service (part of the host launcher, see HostRun.java): delivers a data
 * message to the app's FirebaseMessagingService as the platform does, creating the service and calling
 * onMessageReceived on a worker thread with a RemoteMessage built from the data, and hands a new
 * registration token to onNewToken.
 *   push {"toType":"driver","contentBody":"..."}   a data message (every value as a string)
 *   token <token>                                  a new registration token
 */
package host;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HostPush {

    /** Handles a "push" or "token" line; returns false for any other command. */
    static boolean command(String name, String argument) throws Exception {
        if (name.equals("push")) {
            push(new JSONObject(argument));
        } else if (name.equals("token")) {
            token(argument.trim());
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
