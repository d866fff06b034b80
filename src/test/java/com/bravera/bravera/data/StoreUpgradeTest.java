/*
 * Writes the store file bravera.realm in the JSON shape that an older schema left, then opens it
 * through a started app or a new LocalStorage and checks both the values read back and the
 * rewritten file. The version 1 case also puts a photo in the old external BraveRa/Photos folder
 * and image rows in the store, and checks that both were moved. A key containing double quotes
 * checks that generated ids keep it intact and give back its type and key.
 */
package com.bravera.bravera.data;

import android.app.Application;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.helpers.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.Host;

import static com.bravera.bravera.AppFixture.JPEG;
import static com.bravera.bravera.AppFixture.call;
import static com.bravera.bravera.AppFixture.pageGot;
import static com.bravera.bravera.AppFixture.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: a store left by an older app version is migrated when the app opens it, and old photos and image rows move. */
@RunWith(AppTestRunner.class)
public class StoreUpgradeTest {

    /**
     * The id of a key that contains double quotes, used to check how quotes are handled in ids.
     */
    private static final String QUOTED_ID = LocalStorageItem.generateId("storageString", "say \"hi\"");

    private final Application app = RuntimeEnvironment.getApplication();

    /** Writes the store as an older version left it: schema version, fields (required or not), primary key, rows. */
    private void writeStore(int version, boolean required, String primaryKey, String... rows) throws Exception {
        JSONArray fields = new JSONArray();
        // Only version 3 has the id field; "required" applies to every field except id.
        for (String name : version == 3 ? new String[] {"key", "type", "value", "id"} : new String[] {"key", "type", "value"}) {
            fields.put(new JSONObject().put("name", name).put("type", "STRING").put("required", required && !name.equals("id")));
        }
        JSONArray jsonRows = new JSONArray();
        // rows are flat triples of key, type and value; a count that is not a multiple of three
        // makes rows[i + 1] or rows[i + 2] throw.
        for (int i = 0; i < rows.length; i += 3) {
            JSONObject row = new JSONObject().put("key", rows[i]).put("type", rows[i + 1]).put("value", rows[i + 2]);
            // Version 3 rows carry the id generated from the type and key; older rows have none.
            jsonRows.put(version == 3 ? row.put("id", LocalStorageItem.generateId(rows[i + 1], rows[i])) : row);
        }
        JSONObject store = new JSONObject().put("schemaVersion", version).put("classes", new JSONArray().put(new JSONObject()
                .put("name", "LocalStorageItem").put("primaryKey", primaryKey).put("fields", fields).put("rows", jsonRows)));
        Files.write(new File(app.getFilesDir(), "bravera.realm").toPath(), store.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aVersion1StoreIsMigratedAtStartAndItsItemsReadBackThroughTheBridge() throws Exception {
        // Three kinds of image rows: a pending row and a complete row whose data holds photo XML,
        // and a complete row that holds only a photoId.
        writeStore(1, false, "key", "applicationState", "storageString", "{\"XWalkViewActivity\":\"destroyed\",\"WebPackageLoaded\":\"true\"}",
                "greeting", "storageString", "hello from 1",
                "say \"hi\"", "storageString", "quoted key",
                "img-a", "pendingPodImage", "{\"data\":\"<photo><filename>a.jpg</filename></photo>\"}",
                "img-b", "completePodImage", "{\"data\":\"<photo><filename>b.jpg</filename></photo>\"}",
                "img-c", "completePodImage", "{\"photoId\":\"c\"}");
        File external = new File(app.getExternalFilesDir(null), "BraveRa/Photos");
        external.mkdirs();
        Files.write(new File(external, "old1.jpg").toPath(), JPEG);

        Host host = start();

        assertEquals("hello from 1", host.callBridge("getLocalStorageItemString", new JSONArray().put("greeting").put("storageString")));
        assertEquals("quoted key", host.callBridge("getLocalStorageItemString", new JSONArray().put("say \"hi\"").put("storageString")));
        LocalStorage storage = new LocalStorage();
        // After migration, the XML pending row is counted under pendingPodImageXml and the XML
        // complete row under completePodImageXml, while the photoId-only row stays
        // completePodImage.
        assertEquals(0, storage.countData("pendingPodImage"));
        assertEquals(1, storage.countData("pendingPodImageXml"));
        assertEquals(1, storage.countData("completePodImage"));
        assertEquals(1, storage.countData("completePodImageXml"));
        // The old photo must now be in podPhotosPath with the same bytes, and the external folder
        // must be empty.
        assertArrayEquals(JPEG, Files.readAllBytes(new File(Utilities.getStorageString("podPhotosPath"), "old1.jpg").toPath()));
        assertEquals(0, external.list().length);
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "bravera.realm").toPath()), StandardCharsets.UTF_8));
        assertEquals(4, stored.getInt("schemaVersion"));
        assertEquals("id", stored.getJSONArray("classes").getJSONObject(0).getString("primaryKey"));

        // Flagging every item makes the cache update send them all, including the one with the
        // quoted key.
        LocalStorageCacheManager.flagAllItemsForUpdate();
        call(host, "_updateLocalStorageCache", "cb-cache");
        host.settle();
        assertTrue(pageGot("_setLocalStorageCacheItem(" + JSONObject.quote(QUOTED_ID) + ",\"quoted key\""));
    }

    @Test
    public void version2And3StoresMigrateToIdsThatGiveBackTheirTypeAndKey() throws Exception {
        // Each pass rewrites the store file and opens it with a new LocalStorage, so the two
        // versions do not affect each other.
        for (int version = 2; version <= 3; version++) {
            writeStore(version, true, version == 2 ? "key" : "id",
                    "greeting", "storageString", "hello from " + version, "say \"hi\"", "storageString", "quoted key");
            LocalStorage storage = new LocalStorage();
            assertEquals("hello from " + version, storage.getItem("greeting", "storageString"));
            assertEquals("quoted key", storage.getItem("say \"hi\"", "storageString"));
            // The key and type decoded from QUOTED_ID must find the stored item.
            assertTrue(storage.hasItem(LocalStorageItem.generateKeyFromId(QUOTED_ID), LocalStorageItem.generateTypeFromId(QUOTED_ID), null, true));
            JSONObject stored = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "bravera.realm").toPath()), StandardCharsets.UTF_8));
            JSONObject table = stored.getJSONArray("classes").getJSONObject(0);
            assertEquals("id", table.getString("primaryKey"));
            // After migration all four fields are required, including id, which the old versions
            // left optional.
            assertEquals("[{\"name\":\"key\",\"type\":\"STRING\",\"required\":true},{\"name\":\"type\",\"type\":\"STRING\",\"required\":true},"
                    + "{\"name\":\"value\",\"type\":\"STRING\",\"required\":true},{\"name\":\"id\",\"type\":\"STRING\",\"required\":true}]",
                    table.getJSONArray("fields").toString());
            // Row 1 is the second row written, the one with the quoted key.
            assertEquals(QUOTED_ID, table.getJSONArray("rows").getJSONObject(1).getString("id"));
        }
    }
}
