/*
 * Drives the camera screen end to end through a host fixture. Each test sends a launchCamera
 * bridge call with JSON options, feeds a JPEG from the temporary folder as the camera frame, taps
 * views by their ids, and then inspects the photo file, the stored thumbnail and the scripts sent
 * to the page. The run helper tries each line as a user command and otherwise treats it as a
 * bridge call, so the lines are performed in the order given. savedKey reads the photo key from
 * the last page script, so it has to follow the save that produced that script.
 */
package com.bravera.bravera.activities;

import com.bravera.bravera.AppFixture;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.R;
import com.bravera.bravera.fragments.CameraFilterFragment;
import com.bravera.bravera.helpers.Utilities;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;
import host.HostUser;
import host.HostWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 12 and 13: POD photos and document scans through CameraActivity, with the host playing the camera. */
@RunWith(AppTestRunner.class)
public class CameraActivityTest {

    /**
     * Captures the single-quoted key passed to the page's success callback; [^']+ stops at the
     * first closing quote, so a key containing a quote would be cut short.
     */
    private static final Pattern SUCCESS = Pattern.compile("PFCallbacks\\.capturePhotoSuccess\\('([^']+)'\\)");

    /**
     * Holds the source JPEGs that jpeg writes for the camera; JUnit removes the folder after each
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Host host;

    @Before
    public void launch() throws Exception {
        // Runs before every test, so each test gets its own Host from AppFixture.start.
        host = AppFixture.start();
    }

    @Test
    public void previewPhotoIsSavedWithItsThumbnailAndReported() throws Exception {
        // The scene is red on its left half and blue on its right half (x 300 to 600), so colours
        // sampled from the saved photo show whether its sides stayed in place.
        Bitmap scene = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        new Canvas(scene).drawColor(Color.RED);
        new Canvas(scene).drawRect(300, 0, 600, 800, paint(Color.BLUE));
        // The option string is a JSON array holding one JSON string: cameraMode 1, photo quality
        // 90 and an 80 x 60 thumbnail at quality 50.
        run("launchCamera [\"{\\\"cameraMode\\\":1,\\\"bitmapQuality\\\":90,\\\"thumbnailWidth\\\":80,"
                + "\\\"thumbnailHeight\\\":60,\\\"thumbnailQuality\\\":50}\"]", "camera " + jpeg(scene),
                "tap take_photo_container", "tap save_photo");

        // Reads the key from the success callback that the save just sent to the page.
        String key = savedKey();
        byte[] photo = Files.readAllBytes(new File(Utilities.getStorageString("podPhotosPath") + key + ".jpg").toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // The saved photo is 480 x 640, smaller than the 600 x 800 source but still 3:4; x 100
        // maps to 125 in the source (red half) and x 380 maps to 475 (blue half).
        assertEquals(480, saved.getWidth());
        assertEquals(640, saved.getHeight());
        // near snaps JPEG noise to pure channel values, so an exact colour comparison can pass.
        assertEquals(Color.RED, near(saved.getPixel(100, 320)));
        assertEquals(Color.BLUE, near(saved.getPixel(380, 320)));
        assertEquals(3, quantizer(photo)); // quality 90 (bitmapQuality)
        // The thumbnail is not a file but a Base64 string stored under the photo key with the
        // photoThumbnails type.
        byte[] thumbnail = Base64.decode(Utilities.getLocalStorageItem(key, "photoThumbnails"), Base64.DEFAULT);
        Bitmap thumb = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        assertEquals(80, thumb.getWidth());
        assertEquals(60, thumb.getHeight());
        assertEquals(16, quantizer(thumbnail)); // quality 50 (thumbnailQuality)
    }

    @Test
    public void photoModeTurnsALandscapePictureRetryRetakesAndBackCancels() throws Exception {
        // An 800 x 600 landscape frame; the 600 x 800 result shows that mode 2 turned it upright.
        Bitmap landscape = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        new Canvas(landscape).drawColor(Color.GREEN);
        // Retry discards the first capture, so savedKey reads the key of the second capture, which
        // is the one saved.
        run("launchCamera [\"{\\\"cameraMode\\\":2}\"]", "camera " + jpeg(landscape), "tap take_photo_container",
                "tap retry_photo", "tap take_photo_container", "tap save_photo");
        Bitmap saved = BitmapFactory.decodeFile(Utilities.getStorageString("podPhotosPath") + savedKey() + ".jpg");
        assertEquals(600, saved.getWidth());
        assertEquals(800, saved.getHeight());

        // A launch with no options that ends with Back must send failure code 1 as the last
        // script.
        run("launchCamera []", "tap back_button");
        assertTrue(HostWebView.scripts.get(HostWebView.scripts.size() - 1).contains("PFCallbacks.capturePhotoFailed(1);"));
    }

    @Test
    public void documentScanCropsTheDocumentFiltersTurnsAndSavesIt() throws Exception {
        // Starts with filter 2 and a quality-100 thumbnail, so the line count on the thumbnail is
        // not blurred by compression.
        run("launchCamera [\"{\\\"cameraMode\\\":2,\\\"isDocumentScanner\\\":true,\\\"filterInitial\\\":2,"
                + "\\\"thumbnailWidth\\\":80,\\\"thumbnailHeight\\\":60,\\\"thumbnailQuality\\\":100}\"]",
                "camera " + jpeg(document()), "tap take_photo_container", "tap save_photo");
        // After the save the camera activity is still on top, because the scan screens follow the
        // capture.
        CameraActivity camera = (CameraActivity) host.top();
        ImageView scanImage = camera.findViewById(R.id.scanImage);
        // Kept so the test can check at the end that the bitmap shown for scanning was recycled.
        Bitmap shownForScan = ((BitmapDrawable) scanImage.getDrawable()).getBitmap();
        run("tap scanButton", "tap rotateRight");
        ImageView filtered = camera.findViewById(R.id.scannedImage);
        run("tap doneButton");
        // Draws the filtered view into a throwaway canvas, so the test fails if that view can no
        // longer draw what it holds once Done has run.
        filtered.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))); // a redraw after Done

        String key = savedKey();
        String photos = Utilities.getStorageString("podPhotosPath");
        Bitmap saved = BitmapFactory.decodeFile(photos + key + ".jpg");
        // the paper (600 x 800, turned right) without the desk around it, in grey
        assertEquals(4 / 3f, saved.getWidth() / (float) saved.getHeight(), 0.08f);
        int light = 0;
        // Samples every 20 px from offset 10. Red within 12 of blue means grey, and more than 70%
        // of samples above 160 shows that the dark desk was cut away.
        for (int y = 10; y < saved.getHeight(); y += 20) {
            for (int x = 10; x < saved.getWidth(); x += 20) {
                int pixel = saved.getPixel(x, y);
                assertEquals(Color.red(pixel), Color.blue(pixel), 12);
                light += Color.red(pixel) > 160 ? 1 : 0;
            }
        }
        assertTrue(light > 0.7f * (saved.getWidth() / 20) * (saved.getHeight() / 20));
        // the text lines run across the paper: after a turn to the right they are columns
        assertTrue(edges(saved, true) >= 20);
        assertTrue(edges(saved, false) <= 6);
        // The intermediate reduced images made during the scan must be gone once the page is
        // saved.
        assertFalse(new File(photos + key + "__reduced.jpg").exists());
        assertFalse(new File(photos + key + "__scanned__reduced.jpg").exists());
        assertTrue(shownForScan.isRecycled());
        // the thumbnail (80 x 60 of the 804 x 600 page) shows each of the twelve lines dark
        byte[] thumbnail = Base64.decode(Utilities.getLocalStorageItem(key, "photoThumbnails"), Base64.DEFAULT);
        Bitmap thumb = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        int lines = 0;
        // Counts light-to-dark steps along row 30 with a red threshold of 60; each dark line gives
        // exactly one step.
        for (int x = 1; x < thumb.getWidth(); x++) {
            lines += Color.red(thumb.getPixel(x, 30)) < 60 && Color.red(thumb.getPixel(x - 1, 30)) >= 60 ? 1 : 0;
        }
        assertEquals(12, lines);
    }

    @Test
    public void aFailedScanEndsTheCameraWithoutACrash() throws Exception {
        // the scan fails while the web view activity is gone
        run("launchCamera [\"{\\\"cameraMode\\\":2,\\\"isDocumentScanner\\\":true}\"]", "camera " + jpeg(document()),
                "tap take_photo_container", "tap save_photo");
        CameraActivity camera = (CameraActivity) host.top();
        // Deleting the reduced image makes the scan fail, and clearing the web view instance
        // leaves no page to report the failure to.
        new File(Utilities.getStorageString("podPhotosPath") + camera.getBitmapKey() + "__reduced.jpg").delete();
        XWalkViewActivity page = XWalkViewActivity.getInstance();
        XWalkViewActivity.clearInstance();
        run("tap scanButton");
        // Restores the instance so the second half of the test has a page again.
        XWalkViewActivity.updateInstance(page);
        assertTrue(camera.isFinishing());

        // the filter screen finds no scanned thumbnail
        run("launchCamera [\"{\\\"cameraMode\\\":2,\\\"isDocumentScanner\\\":true}\"]", "camera " + jpeg(document()),
                "tap take_photo_container", "tap save_photo");
        camera = (CameraActivity) host.top();
        // The filter fragment is added directly with the key "missing"; commitNow runs its start
        // at once, so finishing and failure code 0 can be checked straight away.
        CameraFilterFragment filter = new CameraFilterFragment();
        Bundle arguments = new Bundle();
        arguments.putString(CameraFilterFragment.SELECTED_KEY, "missing");
        filter.setArguments(arguments);
        camera.getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, filter).commitNow();
        assertTrue(camera.isFinishing());
        assertTrue(HostWebView.scripts.get(HostWebView.scripts.size() - 1).contains("PFCallbacks.capturePhotoFailed(0)"));
    }

    @Test
    public void blackAndWhiteLeavesOnlyBlackAndWhite() throws Exception {
        run("launchCamera [\"{\\\"cameraMode\\\":2,\\\"isDocumentScanner\\\":true}\"]", "camera " + jpeg(document()),
                "tap take_photo_container", "tap save_photo", "tap scanButton", "tap highThreshold", "tap doneButton");
        Bitmap saved = BitmapFactory.decodeFile(Utilities.getStorageString("podPhotosPath") + savedKey() + ".jpg");
        int grey = 0;
        int dark = 0;
        int count = 0;
        // Samples every 7 px. Fewer than 5% mid-grey values (61 to 194) and more than 2% dark ones
        // (60 or below) show two-tone output with the text kept.
        for (int y = 0; y < saved.getHeight(); y += 7) {
            for (int x = 0; x < saved.getWidth(); x += 7, count++) {
                int value = Color.red(saved.getPixel(x, y));
                grey += value > 60 && value < 195 ? 1 : 0;
                dark += value <= 60 ? 1 : 0;
            }
        }
        assertTrue(grey < count / 20);
        assertTrue(dark > count / 50);
    }

    /**
     * A line that is not a user command must have the form "method jsonArray": the text before the
     * first space is the bridge method and the rest is parsed as its arguments. A line without a
     * space makes substring throw.
     */
    private void run(String... lines) throws Exception {
        for (String line : lines) {
            if (!HostUser.command(host, line)) {
                int space = line.indexOf(' ');
                host.callBridge(line.substring(0, space), new JSONArray(line.substring(space + 1)));
                host.settle();
            }
        }
    }

    private String savedKey() {
        // Fails the test if the last script sent to the page is not a success callback.
        Matcher success = SUCCESS.matcher(HostWebView.scripts.get(HostWebView.scripts.size() - 1));
        assertTrue(success.find());
        return success.group(1);
    }

    /** A sheet of paper with twelve lines of "text", turned by 6 degrees on a dark desk. */
    private static Bitmap document() {
        // A 900 x 1200 dark desk. The canvas is rotated 6 degrees about its centre before the 600
        // x 800 paper (150..750, 200..1000) and its twelve 480 x 15 bars, 50 px apart from y 300,
        // are drawn.
        Bitmap desk = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(desk);
        canvas.drawColor(Color.rgb(50, 45, 40));
        canvas.rotate(6, 450, 600);
        canvas.drawRect(150, 200, 750, 1000, paint(Color.rgb(245, 245, 240)));
        for (int line = 0; line < 12; line++) {
            canvas.drawRect(210, 300 + 50 * line, 690, 315 + 50 * line, paint(Color.BLACK));
        }
        return desk;
    }

    /** How often the middle line across (or down) the image changes between dark and light. */
    private static int edges(Bitmap image, boolean across) {
        int length = across ? image.getWidth() : image.getHeight();
        int edges = 0;
        boolean wasDark = false;
        // Scans only the middle 80% so the image borders add no edges; the first sample only sets
        // wasDark, which the i > length / 10 test ensures, so a dark start is not counted.
        for (int i = length / 10; i < length * 9 / 10; i++) {
            int pixel = across ? image.getPixel(i, image.getHeight() / 2) : image.getPixel(image.getWidth() / 2, i);
            boolean dark = Color.red(pixel) < 100;
            edges += dark != wasDark && i > length / 10 ? 1 : 0;
            wasDark = dark;
        }
        return edges;
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    private String jpeg(Bitmap image) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the source close to the drawn colours before the app compresses it
            // again.
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** The pure colour a pixel is near. */
    private static int near(int pixel) {
        // Each channel above 200 becomes 255, below 50 becomes 0, and anything else becomes 128;
        // for example (230, 20, 30) becomes pure red.
        return Color.rgb(Color.red(pixel) > 200 ? 255 : Color.red(pixel) < 50 ? 0 : 128,
                Color.green(pixel) > 200 ? 255 : Color.green(pixel) < 50 ? 0 : 128,
                Color.blue(pixel) > 200 ? 255 : Color.blue(pixel) < 50 ? 0 : 128);
    }

    /** The first value of a JPEG's first quantization table, which its quality sets (16 at 50, 3 at 90). */
    private static int quantizer(byte[] jpeg) {
        // Looks for the FF DB (define quantization table) marker from offset 2, past the start
        // marker; i + 5 skips the two marker bytes, the two length bytes and the precision/table
        // byte. It returns -1 when no marker is found.
        for (int i = 2; i < jpeg.length - 5; i++) {
            if ((jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) == 0xdb) {
                return jpeg[i + 5] & 0xff;
            }
        }
        return -1;
    }
}
