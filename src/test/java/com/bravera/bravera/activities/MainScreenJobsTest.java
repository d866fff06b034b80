/*
 * Starts the main web view activity anew before each test, with the page script log cleared, and
 * drives it through bridge calls and user commands. call sends a method with its arguments as a
 * JSON array and settles the host, lastStarted returns the last intent the host recorded (or
 * null), and pageReceived searches every script sent to the page. The tests cover the exit paths,
 * the local storage bridge, the screen helpers, the outdated web view screen and the intents that
 * leave the app.
 */
package com.bravera.bravera.activities;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import host.Host;
import host.HostUser;
import host.HostWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 2, 3, 24 and 25: exit, the local storage bridge, the screen helpers and the store/settings intents. */
@RunWith(AppTestRunner.class)
public class MainScreenJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private XWalkViewActivity activity;

    @Before
    public void start() throws Exception {
        Host.echo = false;
        // The script log is static and shared, so it is cleared to keep pageReceived to this
        // test's output.
        HostWebView.scripts.clear();
        host = new Host();
        activity = (XWalkViewActivity) host.launchApp();
        host.settle();
    }

    private Object call(String method, Object... arguments) throws Exception {
        Object result = host.callBridge(method, new JSONArray(arguments));
        host.settle();
        return result;
    }

    private Intent lastStarted() {
        return host.started.isEmpty() ? null : host.started.get(host.started.size() - 1);
    }

    private boolean pageReceived(String text) {
        return HostWebView.scripts.stream().anyMatch(script -> script.contains(text));
    }

    @Test
    public void exitFromTheMenuTheBridgeAndBackWithNoPage() throws Exception {
        // Exit from the menu must start ExitActivity and end the host.
        HostUser.command(host, "menu exit");
        assertEquals(ExitActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertTrue(host.ended());

        // The record is cleared between exit paths so each check sees only the intent its own step
        // started.
        host.started.clear();
        call("closeApplication");
        assertEquals(ExitActivity.class.getName(), lastStarted().getComponent().getClassName());

        host.started.clear();
        // While a page exists, Back goes to the page and nothing is started; only after
        // destroyWebView does Back start ExitActivity.
        HostUser.command(host, "back");
        assertNull(lastStarted());
        assertTrue(pageReceived("PFCallbacks.backButtonPressed()"));
        activity.destroyWebView();
        HostUser.command(host, "back");
        assertEquals(ExitActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void localStorageBridgeKeepsItemsAndSyncsThePageCache() throws Exception {
        call("setLocalStorageItemString", "driver", "storageString", "{\"id\":7}");
        assertEquals("{\"id\":7}", call("getLocalStorageItemString", "driver", "storageString"));
        call("_fetchLocalStorageItems", "cb-fetch");
        // The fetch resolves its promise with an object of items grouped by type.
        assertTrue(pageReceived("_resolveOrRejectPromise(\"cb-fetch\",\"resolve\",{\"storageString\":{"));

        // the page's cache gets every item again, and the load resolves once the page acknowledged them all
        call("_loadLocalStorageCache", "cb-load");
        // The cache id is the JSON-quoted type, a dash, and the JSON-quoted key.
        assertTrue(pageReceived("_setLocalStorageCacheItem(\"\\\"storageString\\\"-\\\"driver\\\"\",\"{\\\"id\\\":7}\""));
        assertTrue(pageReceived("_resolveOrRejectPromise(\"cb-load\",\"resolve\""));

        call("removeLocalStorageItemString", "driver", "storageString");
        // A removed item reads back as an empty string, not null.
        assertEquals("", call("getLocalStorageItemString", "driver", "storageString"));

        call("_generateNativeWrapper", "cb-wrapper");
        assertTrue(pageReceived("_resolveOrRejectPromise(\"cb-wrapper\",\"resolve\",\""));
    }

    @Test
    public void screenHelpersChangeTheScreen() throws Exception {
        call("showSplashScreen");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("splashScreen"));
        call("hideSplashScreen");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("splashScreen"));

        call("showProgressBar");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.xwalkview_progress_bar).getVisibility());
        call("hideProgressBar");
        assertTrue(activity.findViewById(R.id.xwalkview_progress_bar).getVisibility() != View.VISIBLE);

        call("setDisplayOrientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 5 on the chat channel so that clearChatNotifications has something to
        // remove.
        notifications.notify(5, new Notification.Builder(app, "chat").setSmallIcon(R.drawable.ic_stat_bravera_p_grayscale).build());
        call("clearChatNotifications");
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void outdatedWebViewShowsItsScreenInsteadOfThePage() throws Exception {
        // chromeVersion is static, so its value is saved here and restored in finally for later
        // tests.
        String current = HostWebView.chromeVersion;
        // Version 52 counts as outdated: no web view is created and the outdated screen's button
        // is shown.
        HostWebView.chromeVersion = "52.0.0.0";
        try {
            XWalkViewActivity outdated = (XWalkViewActivity) host.launchApp();
            host.settle();
            assertNull(outdated.getWebView());
            assertNotNull(outdated.findViewById(R.id.webview_outdated_button));

            // a user agent without a Chrome version also shows the outdated screen
            HostWebView.chromeVersion = "";
            outdated = (XWalkViewActivity) host.launchApp();
            host.settle();
            assertNull(outdated.getWebView());
            assertNotNull(outdated.findViewById(R.id.webview_outdated_button));
        } finally {
            HostWebView.chromeVersion = current;
        }
    }

    @Test
    public void storeAndSettingsIntentsLeaveTheApp() throws Exception {
        call("openBraveRaInStore");
        assertTrue(lastStarted().getData().toString().startsWith("market://details?id=com.bravera.bravera"));
        call("openSettingsApp", "android.settings.SETTINGS");
        assertEquals("android.settings.SETTINGS", lastStarted().getAction());
        call("openBraveRaPrivacyPolicy");
        assertEquals("https", lastStarted().getData().getScheme());
        call("openBraveRaSettings");
        assertEquals("package:com.bravera.bravera", lastStarted().getData().toString());
        call("uninstallBraveRaAttempt");
        assertEquals(Intent.ACTION_DELETE, lastStarted().getAction());

        File zip = new File(com.bravera.bravera.helpers.Utilities.getStorageString("webPackageZipPath"));
        long downloaded = zip.lastModified();
        // When the versions match, the check must leave the zip untouched; the one-second sleep
        // lets the forced update leave a timestamp that is visibly later.
        call("checkWebPackageUpdateRequiredAndUpdateIfNecessaryAndReload");
        assertEquals(downloaded, zip.lastModified());
        Thread.sleep(1000);
        call("updateWebPackage");
        assertTrue(zip.lastModified() > downloaded);
    }
}
