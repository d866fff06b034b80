/*
 * Drives the developer menu through its bridge call and dialogs. A typed key picks a set of server
 * URLs, which is stored as defaultRootUrl and defaultTrackingUrl, and the web package is then
 * downloaded again. The key "data" asks the page to show its data popup. clearLocalStorageLogout
 * wipes storage except for the kept keys, deletes POD photos and reloads the web view. menu types
 * a key and confirms it, and awaitRoot polls storage because the switch finishes later.
 */
package com.bravera.bravera.interfaces;

import com.bravera.bravera.AppFixture;
import android.app.AlertDialog;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.R;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.Utilities;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import host.Host;
import host.HostDialog;
import host.HostWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the developer menu switches the server URLs and downloads the web package again; logout clears storage. */
@RunWith(AppTestRunner.class)
public class DeveloperMenuTest {

    private Host host;

    @Before
    public void start() throws Exception {
        host = AppFixture.start();
    }

    @Test
    public void aSwitcherKeyWithSeveralEntriesOffersAChooserAndACustomUrl() throws Exception {
        menu("dev");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The key "dev" offers four named entries plus Custom URL.
        assertEquals("[Default, Network, Delivery, Release, Custom URL]", Arrays.toString(shadowOf(chooser).getItems()));
        // The chosen entry sets both the root and the tracking URL, and the web package is
        // downloaded again, giving version "1".
        HostDialog.tap("1");
        awaitRoot("https://api.deliveryapp.example/");
        assertEquals("https://trackapi.deliveryapp.example/", Utilities.getStorageString("defaultTrackingUrl"));
        assertTrue(Utilities.getAPIHandlerURL("downloadWebPackageZip").startsWith("https://api.deliveryapp.example/"));
        assertEquals("1", Utilities.getStorageString("webPackageVersion"));

        menu("dev");
        // Choosing Custom URL opens a text field; the typed URL becomes both the root and the
        // tracking URL.
        HostDialog.tap("4");
        HostDialog.type("https://api.delivery.example/");
        HostDialog.tap("positive");
        awaitRoot("https://api.delivery.example/");
        assertEquals("https://api.delivery.example/", Utilities.getStorageString("defaultTrackingUrl"));
    }

    @Test
    public void oneEntryIsAppliedDirectlyAndDataShowsThePagesPopup() throws Exception {
        // A key with a single entry is applied straight away, without a chooser.
        menu("UAT");
        awaitRoot("https://api.deliveryapp.example/");
        menu("data");
        assertTrue(HostWebView.scripts.stream().anyMatch(script -> script.contains("PFUtil.showDataPopup()")));
    }

    @Test
    public void logoutClearsStorageButTheKeptKeysAndReloads() throws Exception {
        // currentUsername and driver are expected to move to lastUsername and lastDriver, jobs to
        // be cleared and persistentTheme to survive the logout.
        for (String[] item : new String[][]{{"currentUsername", "jsmith"}, {"driver", "{\"id\":34}"}, {"jobs", "[1]"}, {"persistentTheme", "dark"}}) {
            host.callBridge("setLocalStorageItemString", new JSONArray().put(item[0]).put("storageString").put(item[1]));
        }
        File photo = new File(Utilities.getStorageString("podPhotosPath"), "pod.jpg");
        assertTrue(photo.createNewFile());
        // Captured before logout to show the device id survives it.
        String deviceId = Utilities.getStorageString("deviceId");
        // Held so that the test can show the reload creates a new WebView.
        android.webkit.WebView page = XWalkViewActivity.getInstance().findViewById(R.id.chromeview);

        host.callBridge("clearLocalStorageLogout", new JSONArray().put("cb-1"));
        host.settle();
        assertEquals("", Utilities.getStorageString("currentUsername"));
        assertEquals("", Utilities.getStorageString("jobs"));
        assertEquals("jsmith", Utilities.getStorageString("lastUsername"));
        assertEquals("{\"id\":34}", Utilities.getStorageString("lastDriver"));
        assertEquals("dark", Utilities.getStorageString("persistentTheme"));
        assertEquals(deviceId, Utilities.getStorageString("deviceId"));
        assertFalse(photo.exists());
        android.webkit.WebView reloaded = XWalkViewActivity.getInstance().findViewById(R.id.chromeview);
        // A new WebView instance must exist and load the stored web package's index page.
        assertNotSame(page, reloaded);
        assertTrue(shadowOf(reloaded).getLastLoadedUrl().endsWith("/WebPackage/1/index.html"));
    }

    private void menu(String key) throws Exception {
        host.callBridge("braveraDeveloperMenu", new JSONArray());
        HostDialog.type(key);
        HostDialog.tap("positive");
        host.settle();
    }

    private void awaitRoot(String url) throws Exception {
        // Up to 20 settles until the root URL is stored; the assert then gives a clear failure,
        // and one more settle lets follow-up work finish.
        for (int i = 0; i < 20 && !url.equals(Utilities.getStorageString("defaultRootUrl")); i++) {
            host.settle();
        }
        assertEquals(url, Utilities.getStorageString("defaultRootUrl"));
        host.settle();
    }
}
