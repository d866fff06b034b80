/*
 * Feeds push payloads through HostPush and checks stored messages, notifications, page scripts and
 * bodies posted to the server. Before each test the host starts and local storage gets
 * currentUsername jsmith and a driver record with id 34, which message routing relies on. Page
 * effects are counted with scripts and notifications are read with latestNotification. awaitKept
 * polls the endpoint folder under test.serverData and settles the host between tries, so bodies
 * posted in the background can be found.
 */
package com.bravera.bravera.services;

import com.bravera.bravera.AppFixture;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.Host;
import host.HostPush;
import host.HostUser;
import host.HostWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: push messages as the platform delivers them, notification taps and token refreshes. */
@RunWith(AppTestRunner.class)
public class PushMessagesTest {

    private Host host;

    @Before
    public void start() throws Exception {
        host = AppFixture.start();
        // The username and driver record are stored as strings through the same bridge method the
        // page uses.
        host.callBridge("setLocalStorageItemString", new JSONArray().put("currentUsername").put("storageString").put("jsmith"));
        host.callBridge("setLocalStorageItemString", new JSONArray().put("driver").put("storageString").put("{\"id\":34}"));
    }

    @Test
    public void driverMessageIsStoredNotifiedAndItsTapReachesThePage() throws Exception {
        // toUsername JSMITH differs from the stored jsmith only in case, and the message is still
        // accepted. It is stored under messages.m1 with its body, and sent becomes a number.
        HostPush.push(new JSONObject("{\"toType\":\"driver\",\"toUsername\":\"JSMITH\",\"messageIdOuter\":\"m1\","
                + "\"messageIdInner\":\"c1\",\"notificationTitle\":\"Depot\",\"contentBody\":\"Call the depot\",\"sent\":\"1700000000\"}"));
        host.settle();
        JSONObject message = new JSONObject(Utilities.getStorageString("driver")).getJSONObject("messages").getJSONObject("m1");
        assertEquals("Call the depot", message.getJSONObject("content").getString("body"));
        assertEquals(1700000000, message.getInt("sent"));
        assertEquals("Depot", latestNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, scripts("PFCallbacks.newMessageReceived()"));

        // Tapping the notification tells the page again, which brings the count to 2.
        HostPush.tapNotification();
        host.settle();
        assertEquals(2, scripts("PFCallbacks.newMessageReceived()"));
    }

    @Test
    public void textMessagesAreRoutedByRecipient() throws Exception {
        // A driver message for another user and a message of type "other" are both dropped. The
        // driver record is unchanged and no notification is posted.
        HostPush.push(new JSONObject("{\"toType\":\"driver\",\"toUsername\":\"someone\",\"messageIdOuter\":\"m2\",\"contentBody\":\"x\"}"));
        HostPush.push(new JSONObject("{\"toType\":\"other\",\"messageIdOuter\":\"m3\",\"contentBody\":\"x\"}"));
        host.settle();
        assertEquals("{\"id\":34}", Utilities.getStorageString("driver"));
        assertNull(latestNotification());

        // An account message is stored and notified without any username check.
        HostPush.push(new JSONObject("{\"toType\":\"account\",\"messageIdOuter\":\"m4\",\"contentBody\":\"Account notice\"}"));
        host.settle();
        assertNotNull(new JSONObject(Utilities.getStorageString("driver")).getJSONObject("messages").getJSONObject("m4"));
        assertEquals("Account notice", latestNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void deviceActionsAndTasksRunAndAreMarkedViewed() throws Exception {
        // customNotification splits "Title|Body" at the bar and uses the first part as the title.
        HostPush.push(new JSONObject("{\"toType\":\"device\",\"contentAction\":\"customNotification\",\"contentBody\":\"Title|Body\"}"));
        assertEquals("Title", latestNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // newJobNotification uses the fixed title "Bravera Notification".
        HostPush.push(new JSONObject("{\"toType\":\"device\",\"contentAction\":\"newJobNotification\",\"contentBody\":\"Job 42\"}"));
        assertEquals("Bravera Notification", latestNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // openBraveraInPlayStore starts the app's store page.
        HostPush.push(new JSONObject("{\"toType\":\"device\",\"contentAction\":\"openBraveraInPlayStore\"}"));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.bravera.bravera", store.getDataString());

        // When contentAction holds JSON of type deviceTask, the task runs. A body containing the
        // inner id c9 is later posted to android_messaging.
        HostPush.push(new JSONObject("{\"toType\":\"device\",\"messageIdInner\":\"c9\","
                + "\"contentAction\":\"{\\\"type\\\":\\\"deviceTask\\\",\\\"deviceTaskId\\\":\\\"t1\\\",\\\"task\\\":\\\"listJobs\\\"}\"}"));
        host.settle();
        assertEquals(1, scripts("PFUtil.listJobs();"));
        assertNotNull(awaitKept("android_messaging", "<id>c9</id>"));
    }

    @Test
    public void aDeviceTaskPushedWhileNoActivityExistsRunsInTheLaunchedActivity() throws Exception {
        // Destroying the activity leaves no instance, so the pushed task has to start one and run
        // there.
        HostUser.command(host, "destroy");
        assertNull(XWalkViewActivity.getInstance());
        HostPush.push(new JSONObject("{\"toType\":\"device\","
                + "\"contentAction\":\"{\\\"type\\\":\\\"deviceTask\\\",\\\"deviceTaskId\\\":\\\"t2\\\",\\\"task\\\":\\\"runCustomTask2\\\"}\"}"));
        host.settle();
        assertNotNull(XWalkViewActivity.getInstance());
        assertEquals(1, scripts("PFCustom.callMethod('customDeviceTask2');"));
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        // A new token is saved as gcmRegistrationId and posted with the current username.
        HostPush.token("tok-123");
        String kept = awaitKept("android_messaging", "<gcmRegistrationId>tok-123</gcmRegistrationId>");
        assertNotNull(kept);
        assertEquals(true, kept.contains("<currentUsername>jsmith</currentUsername>"));
        assertEquals("tok-123", Utilities.getStorageString("gcmRegistrationId"));
    }

    private Notification latestNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first active notification, or null when there is none.
        return manager.getActiveNotifications().length == 0 ? null : manager.getActiveNotifications()[0].getNotification();
    }

    /**
     * Locks the shared script list while counting, as the device task tests do.
     */
    private static int scripts(String js) {
        synchronized (HostWebView.scripts) {
            return (int) HostWebView.scripts.stream().filter(script -> script.contains(js)).count();
        }
    }

    /** The body the server stand-in kept under the endpoint that contains the text, waiting for the posting job. */
    private String awaitKept(String endpoint, String text) throws Exception {
        // listFiles returns null while the folder does not exist yet, which is treated as no
        // files. The search gives up after 30 settles and returns null.
        File folder = new File(System.getProperty("test.serverData"), endpoint);
        for (int i = 0; i < 30; i++) {
            File[] files = folder.listFiles();
            for (File file : files == null ? new File[0] : files) {
                String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (body.contains(text)) {
                    return body;
                }
            }
            host.settle();
        }
        return null;
    }
}
