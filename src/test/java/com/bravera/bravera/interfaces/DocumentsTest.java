/*
 * Exercises the document bridge methods against files served from the folder named by the
 * test.serverData property. Before each test a small PDF is written there, and only then is the
 * host started. Calls go through call, answers are awaited as text fragments of page scripts, and
 * started activities are read with awaitStarted. State answers are expected to be 3 before any
 * download, 0 while the saved copy is current, and 1 once last_edited_at is newer than the copy.
 * Copies are saved under temporaryFilesPath inside folderPath, with spaces turned into underscores
 * and apostrophes dropped.
 */
package com.bravera.bravera.interfaces;

import com.bravera.bravera.AppFixture;
import android.content.Intent;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.helpers.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.Host;
import host.HostDevice;

import static com.bravera.bravera.PageAnswers.await;
import static com.bravera.bravera.PageAnswers.awaitStarted;
import static com.bravera.bravera.PageAnswers.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 16: documents downloaded from the server, their state, the PDF reader hand-off and deletion. */
@RunWith(AppTestRunner.class)
public class DocumentsTest {

    /**
     * The %d fills last_edited_at in seconds. A download stamps the saved file's modification time
     * with that value in milliseconds, which is what the state checks compare against.
     */
    private static final String DOCUMENT = "{\"url\":\"https://api.example/docs/t16.pdf\",\"name\":\"Van manual\","
            + "\"extension\":\".pdf\",\"folderPath\":\"vans\",\"last_edited_at\":%d}";

    private Host host;

    @Before
    public void start() throws Exception {
        // The file is placed under files/docs/t16.pdf, mirroring the /docs/t16.pdf path of the
        // document URL, and is written before the host starts.
        File served = new File(System.getProperty("test.serverData"), "files/docs/t16.pdf");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), "%PDF-1.4 van manual".getBytes(StandardCharsets.UTF_8));
        host = AppFixture.start();
        HostDevice.strictActivities();
    }

    /**
     * The varargs become a JSONArray in order, so the arguments match the bridge method's
     * positional parameters.
     */
    private void call(String method, Object... arguments) throws Exception {
        host.callBridge(method, new JSONArray(arguments));
    }

    @Test
    public void documentIsDownloadedKeptUntilOutdatedOpenedAndDeleted() throws Exception {
        // The copy is stamped at 1700000000 s, which is 1700000000000 ms.
        String document = String.format(DOCUMENT, 1700000000);
        call("fetchDocumentState", "d-1", document);
        // Before any download the state is 3.
        await(host, "(\"d-1\",\"resolve\",3)");
        call("downloadDocument", document);
        await(host, "downloadDocumentSuccess");
        // "Van manual" in folder "vans" is saved as vans/Van_manual.pdf with the bytes that were
        // served.
        File saved = new File(Utilities.getStorageString("temporaryFilesPath"), "vans/Van_manual.pdf");
        assertEquals("%PDF-1.4 van manual", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        call("fetchDocumentState", "d-2", document);
        await(host, "(\"d-2\",\"resolve\",0)");
        // 1800000000 s is later than the saved copy's 1700000000 s, so the answer is 1.
        call("fetchDocumentState", "d-3", String.format(DOCUMENT, 1800000000));
        await(host, "(\"d-3\",\"resolve\",1)");

        // With a reader installed for application/pdf, openDocumentPDF must target that package
        // with a content URI from the app's file provider under temporary_files.
        HostDevice.install("com.adobe.reader", "application/pdf");
        call("openDocumentPDF", document);
        Intent reader = awaitStarted();
        assertEquals("com.adobe.reader", reader.getPackage());
        assertEquals("content://com.bravera.fileprovider/temporary_files/vans/Van_manual.pdf", reader.getDataString());
        // launchPDFUrl saves under the fixed name BraveRaPDFFile.pdf rather than the document's
        // name, and opens it through the same provider.
        call("launchPDFUrl", "https://api.example/docs/t16.pdf");
        assertEquals("content://com.bravera.fileprovider/temporary_files/BraveRaPDFFile.pdf", awaitStarted().getDataString());

        // Deleting resolves d-4 and removes the saved file.
        call("deleteDocument", "d-4", document);
        await(host, "(\"d-4\",\"resolve\"");
        assertFalse(saved.exists());
    }

    @Test
    public void copyOlderThanTheEditIsOutdatedAndAnApostropheReachesThePage() throws Exception {
        // There is no extension or folderPath, so the copy goes to the top of temporaryFilesPath
        // as .pdf, and "Driver's manual" becomes Drivers_manual.
        String document = "{\"url\":\"https://api.example/docs/t16.pdf\",\"name\":\"Driver's manual\",\"last_edited_at\":1700000000}";
        call("downloadDocument", document);
        await(host, "downloadDocumentSuccess");
        File saved = new File(Utilities.getStorageString("temporaryFilesPath"), "Drivers_manual.pdf");
        // The copy is stamped at 1700000000 s × 1000 = 1700000000000 ms.
        assertEquals(1700000000000L, saved.lastModified());
        call("downloadDocument", document);
        // A second download of the same document still answers success. The document JSON reaches
        // the page through JSONObject.quote, so the apostrophe arrives as part of a quoted string.
        await(host, "downloadDocumentSuccess(" + JSONObject.quote(new JSONObject(document).toString()) + ")");

        // a copy saved now is outdated by an edit an hour later
        saved.setLastModified(System.currentTimeMillis());
        // Current seconds plus 3600 is one hour after the copy's new timestamp, so the state is 1.
        long editedLater = System.currentTimeMillis() / 1000 + 3600;
        call("fetchDocumentState", "d-6", document.replace("1700000000", Long.toString(editedLater)));
        await(host, "(\"d-6\",\"resolve\",1)");
    }

    @Test
    public void failedDownloadsAnswerOnceAndTheStoreStandsInForTheReader() throws Exception {
        // none.pdf is not served, so the answer is 'not_downloaded' and names the file Gone.pdf.
        call("downloadDocument", "{\"url\":\"https://api.example/docs/none.pdf\",\"name\":\"Gone\",\"last_edited_at\":1}");
        assertTrue(await(host, "'not_downloaded'").contains("Gone.pdf"));

        // an outdated copy that cannot be removed answers 'outdated' and is not downloaded again
        File blocked = new File(Utilities.getStorageString("temporaryFilesPath"), "blocked/Blocked.pdf");
        blocked.mkdirs();
        new File(blocked, "keep").createNewFile();
        blocked.setLastModified(1000);
        call("downloadDocument", "{\"url\":\"https://api.example/docs/t16.pdf\",\"name\":\"Blocked\",\"folderPath\":\"blocked\",\"last_edited_at\":2000}");
        await(host, "'outdated'");
        // A PDF URL that cannot be fetched is answered with downloadPDFFailed().
        call("launchPDFUrl", "https://api.example/docs/none.pdf");
        await(host, "downloadPDFFailed()");
        // Exactly one page answer mentions Blocked, so the outdated copy got a single answer and
        // no second download attempt.
        assertEquals(1, count("Blocked"));

        // Only the store is installed and no PDF reader, so opening a PDF is expected to open the
        // reader's store page instead.
        HostDevice.install("com.android.vending", "market:");
        call("openDocumentPDF", String.format(DOCUMENT, 1700000000));
        assertEquals("market://details?id=com.adobe.reader", awaitStarted().getDataString());
        // Deleting a file that does not exist rejects d-5.
        call("deleteFile", "d-5", new File(blocked, "none").getPath());
        await(host, "(\"d-5\",\"reject\"");
    }
}
