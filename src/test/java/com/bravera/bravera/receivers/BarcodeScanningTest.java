/*
 * Covers barcodes from the camera scanner activity, from Honeywell and broadcast scanners, the
 * trigger key and the beep. HostUser.command drives the host with text commands: camera with a PNG
 * path, honeywell, broadcast with an action and JSON extras, key, back, home and destroy. Every
 * delivery is counted with delivered, so each test can require that a barcode reach the page
 * exactly once. Camera images come from png, which renders text with zxing into a temporary file.
 * The last test checks that barcodes arriving while the activity is paused or destroyed are still
 * delivered once and that nothing is left in the pending-script storage keys.
 */
package com.bravera.bravera.receivers;

import com.bravera.bravera.AppFixture;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.R;
import com.bravera.bravera.activities.BarcodeScannerActivity;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.Utilities;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import host.Host;
import host.HostUser;
import host.HostWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 and 15: camera barcode scans through the zxing scanner, Honeywell and broadcast wedge scanners, the trigger key and the beep. */
@RunWith(AppTestRunner.class)
public class BarcodeScanningTest {

    /**
     * The rule deletes the generated PNGs after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Host host;

    @Before
    public void launch() throws Exception {
        host = AppFixture.start();
    }

    @Test
    public void cameraScanSendsTheBarcodeToThePage() throws Exception {
        // With no arguments the scanner opens. After a decode, control returns to
        // XWalkViewActivity and the text is also kept in barcodeString.
        bridge("triggerCameraBarcodeScan", "[]");
        assertTrue(host.top() instanceof BarcodeScannerActivity);
        HostUser.command(host, "camera " + png(BarcodeFormat.QR_CODE, "PARCEL-0042"));
        assertEquals(1, delivered("PARCEL-0042"));
        assertEquals("PARCEL-0042", Utilities.getStorageString("barcodeString"));
        assertTrue(host.top() instanceof XWalkViewActivity);
    }

    @Test
    public void scanArgumentsReachTheScannerAndBackCancels() throws Exception {
        // getBooleanExtra defaults to true here, so false means the "false" argument really set
        // SCAN_ORIENTATION_LOCKED to false.
        bridge("triggerCameraBarcodeScan", "[\"false\"]");
        assertFalse(host.top().getIntent().getBooleanExtra("SCAN_ORIENTATION_LOCKED", true));
        HostUser.command(host, "back");
        // Backing out of the scanner makes barcodeCancelled the last script the page got.
        assertTrue(HostWebView.scripts.get(HostWebView.scripts.size() - 1).contains("PFCallbacks.barcodeCancelled()"));

        // The second argument becomes the scanner's prompt.
        bridge("triggerCameraBarcodeScan", "[\"true\", \"Scan the label\"]");
        assertEquals("Scan the label", host.top().getIntent().getStringExtra("PROMPT_MESSAGE"));
        HostUser.command(host, "back");

        // The third argument is a comma list that accepts format names and groups in any letter
        // case. qr_code_types gives QR_CODE, PRODUCT_CODE_TYPES gives the UPC, EAN and RSS_14
        // formats, and code_39 gives CODE_39. Comparing sets ignores order and duplicates.
        bridge("triggerCameraBarcodeScan", "[\"true\", \"Label\", \"qr_code_types,PRODUCT_CODE_TYPES,code_39\"]");
        assertEquals(new HashSet<>(Arrays.asList("QR_CODE", "UPC_A", "UPC_E", "EAN_8", "EAN_13", "RSS_14", "CODE_39")),
                new HashSet<>(Arrays.asList(host.top().getIntent().getStringExtra("SCAN_FORMATS").split(","))));
        // CODE_128 is not in the list, so this image is not delivered.
        HostUser.command(host, "camera " + png(BarcodeFormat.CODE_128, "ABC-1234"));
        assertEquals(0, delivered("ABC-1234"));
        HostUser.command(host, "back");

        // Including "all" drops SCAN_FORMATS entirely, so the CODE_128 image now decodes.
        bridge("triggerCameraBarcodeScan", "[\"true\", \"Label\", \"all,QR_CODE\"]");
        assertNull(host.top().getIntent().getStringExtra("SCAN_FORMATS"));
        HostUser.command(host, "camera " + png(BarcodeFormat.CODE_128, "ABC-1234"));
        assertEquals(1, delivered("ABC-1234"));
    }

    @Test
    public void refusedCameraShowsTheToast() throws Exception {
        // When the camera permission is refused, the scanner never opens and the camera permission
        // toast is shown.
        host.allowPermissions = false;
        bridge("triggerCameraBarcodeScan", "[]");
        assertTrue(host.top() instanceof XWalkViewActivity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permissions_denied_message_camera_barcode_scanning),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hardwareScannersSendTheirBarcodesToThePage() throws Exception {
        HostUser.command(host, "honeywell 0123456789");
        assertEquals(1, delivered("0123456789"));
        // Types without an extra key are skipped. Each other type broadcasts its action with its
        // own toString as the barcode under its key, and the type's name labels a failing
        // assertion.
        for (BarcodeIntentType type : BarcodeIntentType.values()) {
            if (type.getExtraKey() != null) {
                HostUser.command(host, "broadcast " + type.getAction() + " {\"" + type.getExtraKey() + "\":\"" + type + "\"}");
                assertEquals(type.getName(), 1, delivered(type.toString()));
            }
        }
        // The byte array has five entries but length 4, and only the first four become the barcode
        // HW-4.
        HostUser.command(host, "broadcast scan.rcv.message {\"barocode\":[72,87,45,52,120],\"length\":4}");
        assertEquals(1, delivered("HW-4"));
        // Honeywell execute and response broadcasts must not add any script for the page.
        int scripts = HostWebView.scripts.size();
        HostUser.command(host, "broadcast com.honeywell.decode.intent.action.EXECUTE {\"profile\":\"DEFAULT\"}");
        HostUser.command(host, "broadcast com.honeywell.decode.intent.extra.RESPONSE {\"result\":\"ok\"}");
        assertEquals(scripts, HostWebView.scripts.size());

        // The KEYCODE_BUTTON_X key is expected to send a BARCODE_NOTIFY broadcast.
        HostUser.command(host, "key KEYCODE_BUTTON_X");
        Intent trigger = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "android.intent.action.BARCODE_NOTIFY".equals(sent.getAction())).findFirst().orElse(null);
        assertTrue(trigger != null);

        // The activity's private soundPool field is read by reflection to check that the beep
        // resource was played.
        bridge("playBeep", "[]");
        SoundPool sounds = ReflectionHelpers.getField(host.top(), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.podfatherbarcodebeep));
    }

    @Test
    public void barcodesWaitForResumeOrPageLoadAndArriveOnce() throws Exception {
        // The activity is paused by going home, yet the scan is delivered once and
        // JStoExecuteOnResume stays empty, so it was not also queued for resume.
        HostUser.command(host, "home");
        HostUser.command(host, "honeywell PAUSED-1");
        assertEquals(1, delivered("PAUSED-1"));
        assertEquals("", Utilities.getStorageString("JStoExecuteOnResume"));

        // After destroy, the broadcast brings up a new activity. The scan is delivered once and
        // JStoExecuteOnIndexPageLoad stays empty.
        Activity first = host.top();
        HostUser.command(host, "destroy");
        HostUser.command(host, "broadcast android.intent.action.BRAVERA_SCAN {\"scannerdata\":\"DESTROYED-2\"}");
        assertTrue(host.top() != first);
        assertEquals(1, delivered("DESTROYED-2"));
        assertEquals("", Utilities.getStorageString("JStoExecuteOnIndexPageLoad"));

        // A later scan in the new activity is also delivered only once.
        HostUser.command(host, "broadcast android.intent.action.BRAVERA_SCAN {\"scannerdata\":\"AGAIN-3\"}");
        assertEquals(1, delivered("AGAIN-3"));
    }

    /**
     * Settling after the call lets activity starts and scripts finish before the test inspects
     * them.
     */
    private void bridge(String method, String arguments) throws Exception {
        host.callBridge(method, new JSONArray(arguments));
        host.settle();
    }

    /** How many times the page was handed the barcode. */
    private static int delivered(String barcode) {
        // The match includes the quotes and the closing parenthesis, so a barcode that is a prefix
        // of another is not counted.
        return (int) HostWebView.scripts.stream().filter(script -> script.contains("PFCallbacks.handleBarcode(\"" + barcode + "\")")).count();
    }

    private String png(BarcodeFormat format, String text) throws Exception {
        // A QR code is rendered 400×400, and linear formats are rendered 400 wide by 150 high.
        Bitmap code = new BarcodeEncoder().encodeBitmap(text, format, 400, format == BarcodeFormat.QR_CODE ? 400 : 150);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
