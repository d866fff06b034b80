/*
 * Tests Bluetooth printer discovery and printing against bonded devices. Before each test a new
 * spool directory is created and named in the zebra.spool.dir property, then the host starts and
 * one printer is bonded. After each test the property is cleared and the directory deleted, so
 * printed output never leaks into the next test. A successful print is checked by reading the .prn
 * file named after the printer address with colons turned into dashes. Rejections are checked by
 * the message text in the page answer.
 */
package com.bravera.bravera.interfaces;

import com.bravera.bravera.AppFixture;
import android.Manifest;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.helpers.Utilities;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.Host;
import host.HostDevice;

import static com.bravera.bravera.PageAnswers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: discoverPrinters finds the bonded Zebra printers and sendDataToZebraPrinter prints on them. */
@RunWith(AppTestRunner.class)
public class ZebraPrintingTest {

    /**
     * This printer is bonded before every test; the p-2 rejection shows that it reports its
     * language as ZPL.
     */
    private static final String ZPL_PRINTER = "AC:3F:A4:11:22:33";

    private Host host;
    private File spool;

    @Before
    public void start() throws Exception {
        // The property is set before the host starts, so the spool location is already defined
        // when the app comes up.
        spool = Files.createTempDirectory("zebra-spool").toFile();
        System.setProperty("zebra.spool.dir", spool.getPath());
        host = AppFixture.start();
        HostDevice.bond(ZPL_PRINTER, "Zebra ZQ520", true);
    }

    @After
    public void stop() throws Exception {
        // Clearing the property and deleting the directory keeps one test's spool from being
        // reused by another.
        System.clearProperty("zebra.spool.dir");
        FileUtils.deleteDirectory(spool);
    }

    /**
     * Arguments are sent in the order callback id, address, language, data.
     */
    private void print(String id, String address, String language, String data) throws Exception {
        host.callBridge("sendDataToZebraPrinter", new JSONArray().put(id).put(address).put(language).put(data));
    }

    @Test
    public void bondedZebraPrintersAreFoundAndPrintWhatIsSent() throws Exception {
        // Three devices are bonded but only the two printers are expected back. They are stored
        // under discoveredPrinters as name-to-address pairs.
        HostDevice.bond("AC:3F:A4:44:55:66", "Zebra QLn320 CPCL", true);
        HostDevice.bond("00:11:22:33:44:55", "Car Kit", true);
        host.callBridge("discoverPrinters", new JSONArray());
        await(host, "discoverPrintersSuccess");
        JSONObject printers = new JSONObject(Utilities.getStorageString("discoveredPrinters"));
        assertEquals(2, printers.length());
        assertEquals(ZPL_PRINTER, printers.getString("Zebra ZQ520"));
        assertEquals("AC:3F:A4:44:55:66", printers.getString("Zebra QLn320 CPCL"));

        print("p-1", ZPL_PRINTER, "ZPL", "^XA^FDParcel 42^FS^XZ");
        await(host, "(\"p-1\",\"resolve\"");
        // ISO-8859-1 maps each byte to one character, so the comparison checks the exact bytes
        // written to the spool.
        assertEquals("^XA^FDParcel 42^FS^XZ",
                new String(Files.readAllBytes(new File(spool, "AC-3F-A4-11-22-33.prn").toPath()), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void mismatchesMissingPrintersAndBadInputReject() throws Exception {
        // CPCL data sent to the ZPL printer is rejected with both languages named.
        print("p-2", ZPL_PRINTER, "CPCL", "! 0 200 200 210 1\r\nPRINT\r\n");
        await(host, "(\"p-2\",\"reject\",\"Printer language was ZPL, expected CPCL\")");
        // An address that was never bonded fails with "Connection failed".
        print("p-3", "AC:3F:A4:77:88:99", "ZPL", "^XA^XZ");
        await(host, "(\"p-3\",\"reject\",\"Connection failed\")");
        // EPL is not an accepted language, and empty data is rejected as well.
        print("p-4", ZPL_PRINTER, "EPL", "N");
        await(host, "(\"p-4\",\"reject\",\"Invalid language\")");
        print("p-5", ZPL_PRINTER, "ZPL", "");
        await(host, "(\"p-5\",\"reject\",\"Invalid data\")");
        // None of the rejected jobs wrote a spool file for the bonded printer.
        assertFalse(new File(spool, "AC-3F-A4-11-22-33.prn").exists());

        // without BLUETOOTH_CONNECT the printers' names cannot be read
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        host.callBridge("discoverPrinters", new JSONArray());
        await(host, "discoverPrintersFailed()");
    }
}
