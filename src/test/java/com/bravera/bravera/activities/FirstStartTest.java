/*
 * Checks the web package lifecycle against a test server whose data folder is named by the
 * test.serverData property. A first launch must download, extract and load the package; later
 * launches must download again only when the server's version file changes; and the file
 * downloader must take its file name from a Content-Disposition header. The version file is
 * deleted after each test, so a raised version never leaks into the next one.
 */
package com.bravera.bravera.activities;

import com.bravera.bravera.AppFixture;
import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.tasks.FileDownloadAsyncTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the first start downloads, unpacks and loads the web package; later starts check for an update. */
@RunWith(AppTestRunner.class)
public class FirstStartTest {

    /**
     * Writing this file on the server side raises the offered package version;
     * restoreServerVersion removes it.
     */
    private final File serverVersion = new File(System.getProperty("test.serverData"), "version");

    @After
    public void restoreServerVersion() {
        serverVersion.delete();
    }

    @Test
    public void firstStartInstallsTheWebPackageAndLoadsItsIndex() throws Exception {
        Host.echo = false;
        Host host = new Host();
        XWalkViewActivity activity = (XWalkViewActivity) host.launchApp();
        host.settle();

        String extracted = Utilities.getStorageString("webPackageExtractedPath");
        // The first package is version 1 and is extracted under a folder named after that version.
        assertTrue(extracted.endsWith("/App/WebPackage/1/"));
        String wrapper = new String(Files.readAllBytes(new File(extracted, "js/bravera/NativeWrapper.js").toPath()), StandardCharsets.UTF_8);
        assertTrue(wrapper.contains("NativeWrapperInterface"));
        // The wrapper script must have its placeholder text filled in.
        assertFalse(wrapper.contains("PLACEHOLDER"));
        android.webkit.WebView webView = activity.findViewById(com.bravera.bravera.R.id.chromeview);
        // The page is loaded from the extracted index.html through a file URL.
        assertEquals("file://" + extracted + "index.html", shadowOf(webView).getLastLoadedUrl());
        // the page's scripts may read neither other local files nor other origins
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("splashScreen"));
    }

    @Test
    public void laterStartsDownloadOnlyANewerPackage() throws Exception {
        Host host = AppFixture.start();
        File zip = new File(Utilities.getStorageString("webPackageZipPath"));
        // The zip's timestamp is the evidence: an unchanged value means no second download
        // happened.
        long downloaded = zip.lastModified();

        host.launchApp();
        host.settle();
        assertEquals("1", Utilities.getStorageString("webPackageVersion"));
        assertEquals(downloaded, zip.lastModified());

        // Offering version 2 makes the next launch download, record and extract the newer package.
        Files.write(serverVersion.toPath(), "2".getBytes(StandardCharsets.UTF_8));
        host.launchApp();
        host.settle();
        assertEquals("2", Utilities.getStorageString("webPackageVersion"));
        assertTrue(new File(Utilities.getStorageString("webPackageExtractedPath"), "index.html").exists());
    }

    @Test
    public void aQuotedFilenameWithMoreParametersNamesTheDownloadedFile() throws Exception {
        // Port 0 on loopback lets the system pick a free port, which the URL then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The file name is quoted and followed by another parameter, so both the quotes and ";
            // size=3" must be dropped from the name.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"2.zip\"; size=3");
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("zip".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            Host host = AppFixture.start();
            XWalkViewActivity activity = XWalkViewActivity.getInstance();
            File folder = new File(activity.getCacheDir(), "download");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/web_package_zip.php";
            // Runnable::run as the executor runs the task on the calling thread instead of a pool.
            new FileDownloadAsyncTask(activity, activity, "Test", url, folder.getPath(), null).executeOnExecutor(Runnable::run);
            host.settle();
            assertEquals("[2.zip]", Arrays.toString(folder.list()));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }
}
