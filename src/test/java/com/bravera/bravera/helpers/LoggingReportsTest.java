/*
 * Checks, through the page bridge, that log calls reach Android's log at the levels the account
 * features allow, that a storage feature also writes lines into the daily log file, and that bug
 * reports are written once, carry their uploads and end the app unless sent in the background.
 * Each step calls host.callBridge and then polls for the result. logged and ended scan
 * Robolectric's ShadowLog, while reports and awaitUpload read the files the test server leaves
 * under the test.serverData folder, one subfolder per endpoint. features must run before the log
 * calls it should govern, because it stores the driver JSON and then asks the app to read the
 * level from it again.
 */
package com.bravera.bravera.helpers;

import com.bravera.bravera.AppFixture;
import android.util.Log;

import com.bravera.bravera.AppTestRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 22: the page's log at each level, levels and log files from account features, ACRA reports with their uploads. */
@RunWith(AppTestRunner.class)
public class LoggingReportsTest {

    /**
     * Driver JSON template: %s fills the log-level feature's Value and %d fills the log-to-storage
     * feature's Status, so features("5", 1) gives Value "5" and Status 1.
     */
    private static final String FEATURES = "{\"id\":34,\"AccountFeatures\":{\"Feature\":[{\"Name\":\"android_log_level\",\"Status\":1,\"Value\":\"%s\"},"
            + "{\"Name\":\"android_log_to_storage\",\"Status\":%d,\"Value\":\"1\"}]}}";

    private Host host;

    @Before
    public void start() throws Exception {
        host = AppFixture.start();
    }

    @Test
    public void logLevelsAndTheDailyLogFileFollowTheAccountFeatures() throws Exception {
        // No features are stored yet, and the assertions below show that warn, info and debug
        // reach the log under this default while verbose does not.
        for (String level : new String[]{"w", "i", "d", "v"}) {
            log(level, "line " + level);
        }
        assertTrue(logged(Log.WARN, "line w") && logged(Log.INFO, "line i") && logged(Log.DEBUG, "line d"));
        assertFalse(logged(Log.VERBOSE, "line v"));

        // With level "5" and storage on, verbose passes and the line is also written to the daily
        // file together with its "JSRuntime [cat]" tag.
        features("5", 1);
        log("v", "verbose to storage");
        assertTrue(logged(Log.VERBOSE, "verbose to storage"));
        String daily = new String(Files.readAllBytes(CustomLog.getDailyLogFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(daily.contains("JSRuntime [cat]") && daily.contains("verbose to storage"));

        // With a non-numeric level and Status 0, the assertions show verbose is dropped again and
        // a debug line no longer goes into the daily file.
        features("featureDisabled", 0);
        log("v", "verbose again");
        log("d", "debug not stored");
        assertFalse(logged(Log.VERBOSE, "verbose again"));
        assertFalse(new String(Files.readAllBytes(CustomLog.getDailyLogFile().toPath()), StandardCharsets.UTF_8).contains("debug not stored"));
    }

    @Test
    public void reportsAreSentOnceWithTheirUploadsAndEndTheAppUnlessInBackground() throws Exception {
        // Level "4" with storage on puts the info line into the log folder, which the upload below
        // is expected to carry.
        features("4", 1);
        log("i", "kept in the log folder");
        // Arguments are the message and then two "true" flags; the report's CUSTOM_DATA must
        // record reportInBackground "true", and the app must keep running.
        host.callBridge("uploadLogFilesWithMessage", new JSONArray().put("report one").put("true").put("true"));
        JSONObject report = awaitReport("report one");
        assertEquals("true", report.getJSONObject("CUSTOM_DATA").getString("reportInBackground"));
        // Exactly one matching report file must exist, so a single request must not produce the
        // report twice.
        assertEquals(1, reports("report one").size());
        // The crash upload must hold the local storage dump, found by its "LocalStorageItem" key,
        // and the line logged above.
        assertTrue(awaitUpload("\"LocalStorageItem\""));
        assertTrue(awaitUpload("kept in the log folder"));
        assertFalse(ended());

        host.callBridge("reportBug", new JSONArray().put("the app froze").put("false"));
        // reports matches with endsWith, so ")the app froze" requires the stored message to end
        // with a closing parenthesis directly before the text.
        assertEquals("false", awaitReport(")the app froze").getJSONObject("CUSTOM_DATA").getString("reportInBackground"));
        // A foreground report ends the app after some delay, so up to 20 rounds each advance the
        // main looper one second and settle the host before checking for the exit line.
        for (int i = 0; i < 20 && !ended(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            host.settle();
        }
        assertTrue(ended());
    }

    private void log(String level, String message) throws Exception {
        host.callBridge("log", new JSONArray().put(level).put(message).put("cat"));
    }

    private void features(String level, int logToStorage) throws Exception {
        host.callBridge("setLocalStorageItemString", new JSONArray().put("driver").put("storageString").put(String.format(FEATURES, level, logToStorage)));
        host.callBridge("updateLogLevelFromAccountFeature", new JSONArray());
    }

    /**
     * Only the end of the tag is fixed, so any prefix the app puts before "JSRuntime [cat]" is
     * accepted; level and message must match exactly.
     */
    private static boolean logged(int level, String message) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.type == level && item.tag.endsWith("JSRuntime [cat]") && item.msg.equals(message));
    }

    /**
     * The app's exit is detected by the line logged under the ExitActivity tag, not by the state
     * of any activity.
     */
    private static boolean ended() {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.tag.endsWith("ExitActivity") && item.msg.equals("Exiting BraveRa"));
    }

    /**
     * A report file that is not yet complete JSON fails to parse and is skipped, so the next poll
     * reads it again instead of failing the test.
     */
    private static List<JSONObject> reports(String message) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (File file : files("acra")) {
            try {
                JSONObject report = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                if (report.getJSONObject("CUSTOM_DATA").optString("message").endsWith(message)) {
                    found.add(report);
                }
            } catch (org.json.JSONException stillBeingWritten) {
            }
        }
        return found;
    }

    private JSONObject awaitReport(String message) throws Exception {
        // Up to 30 settles while no report matches; if none arrives, get(0) throws and the test
        // fails.
        for (int i = 0; i < 30 && reports(message).isEmpty(); i++) {
            host.settle();
        }
        return reports(message).get(0);
    }

    /** Whether an upload to postCrash holds the text, as a file or inside a zip of the log folder. */
    private boolean awaitUpload(String text) throws Exception {
        // Each of the 30 rounds rescans every uploaded file and then settles the host so that
        // pending uploads can land.
        for (int i = 0; i < 30; i++) {
            for (File file : files("auto_post_crash")) {
                byte[] body = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".zip")) {
                    try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(body))) {
                        // Each entry's bytes replace body, so the check below looks at the last
                        // entry read; a zip that cannot be read yet leaves body as the raw zip
                        // bytes.
                        while (zip.getNextEntry() != null) {
                            body = zip.readAllBytes();
                        }
                    } catch (java.io.IOException stillBeingWritten) {
                    }
                }
                if (new String(body, StandardCharsets.UTF_8).contains(text)) {
                    return true;
                }
            }
            host.settle();
        }
        return false;
    }

    private static File[] files(String endpoint) {
        // A missing endpoint folder makes listFiles return null, which becomes an empty array so
        // the callers' loops run zero times.
        File[] files = new File(System.getProperty("test.serverData"), endpoint).listFiles();
        return files == null ? new File[0] : files;
    }
}
