/*
 * Checks that NFC tag intents reach the page as PFCallbacks.handleBarcode calls while NFC is
 * enabled, and that enableNfc and disableNfc store the nfcDisabled flag and switch delivery on and
 * off. Each test starts from cleared page scripts and a device that reports the NFC feature, then
 * builds a new Host. touch delivers a tag and settles, after which count tallies the matching
 * scripts sent to the page.
 */
package com.bravera.bravera.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bravera.bravera.AppTestRunner;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import host.HostDevice;
import host.HostWebView;

import static com.bravera.bravera.PageAnswers.count;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: NFC tags reach the page through foreground dispatch while enableNfc/disableNfc switch it. */
@RunWith(AppTestRunner.class)
public class NfcTest {

    private Host host;

    @Before
    public void start() {
        Host.echo = false;
        // Cleared so that count sees only scripts produced in this test.
        HostWebView.scripts.clear();
        // The NFC system feature is set before the Host is built, so the app finds NFC when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        host = new Host();
    }

    private void touch(String text) throws Exception {
        // Settling after the tag lets the page call happen before the caller counts.
        HostDevice.nfc(text);
        host.settle();
    }

    @Test
    public void tagsReachThePageWhileNfcIsEnabled() throws Exception {
        host.launchApp();
        host.settle();
        touch("PARCEL-0042");
        assertEquals(1, count("PFCallbacks.handleBarcode(\"PARCEL-0042\")"));

        // disableNfc stores "true", and a tag touched afterwards must leave no script that
        // mentions its text.
        host.callBridge("disableNfc", new JSONArray());
        assertEquals("true", Utilities.getStorageString("nfcDisabled"));
        touch("PARCEL-0043");
        assertEquals(0, count("PARCEL-0043"));
        host.callBridge("enableNfc", new JSONArray());
        assertEquals("false", Utilities.getStorageString("nfcDisabled"));
        touch("PARCEL-0044");
        assertEquals(1, count("PFCallbacks.handleBarcode(\"PARCEL-0044\")"));
    }

    @Test
    public void nfcDisabledAtStartCanBeEnabledAndATagWithoutTextGivesItsId() throws Exception {
        // Stored before launch, so the app starts with NFC turned off.
        Utilities.setStorageString("nfcDisabled", "true");
        Activity activity = host.launchApp();
        host.settle();
        touch("PARCEL-0045");
        assertEquals(0, count("PARCEL-0045"));
        host.callBridge("enableNfc", new JSONArray());
        touch("PARCEL-0046");
        assertEquals(1, count("PFCallbacks.handleBarcode(\"PARCEL-0046\")"));

        // A tag intent with only an id and no text; the page must receive the string asserted
        // below for these id bytes.
        Intent idOnly = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, (byte) 0xA2, 0x1F});
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, idOnly);
        // The same extra under an action that is not an NFC one must be ignored, so nothing
        // reaches the page for it.
        Intent notATag = new Intent("com.example.OTHER").putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x01});
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, notATag);
        host.settle();
        assertEquals(1, count("PFCallbacks.handleBarcode(\"04A21F\")"));
        assertEquals(0, count("PFCallbacks.handleBarcode(\"01\")"));
    }
}
