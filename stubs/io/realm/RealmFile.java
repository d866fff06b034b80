/*
 * Stands in for the Realm database's storage engine (Realm is served by no registry here): one
 * store file, shared by every Realm instance that opens the same path in this process.
 *
 * The file is JSON, written whole to "<name>.tmp" and moved over the store on every commit:
 *   {"schemaVersion": 4,
 *    "classes": [{"name": "LocalStorageItem", "primaryKey": "id" (or null),
 *                 "fields": [{"name": "id", "type": "STRING", "required": true}, ...],
 *                 "rows": [{"id": "...", "key": "...", "type": "...", "value": "..."}, ...]}]}
 * The committed tables are never changed once published: a write works on copies of the tables
 * and the commit publishes them, so readers on other threads always see a whole commit.
 */
package io.realm;

import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

final class RealmFile {

    /** A class's schema (field name to required, all fields are strings) and its rows. */
    static final class Table {
        final String name;
        final LinkedHashMap<String, Boolean> fields = new LinkedHashMap<>();
        String primaryKey;
        final ArrayList<Map<String, String>> rows = new ArrayList<>();

        Table(String name) {
            this.name = name;
        }

        /** A copy sharing the row maps (a write replaces rows, never changes them) or copying them too. */
        Table copy(boolean copyRows) {
            Table table = new Table(name);
            table.fields.putAll(fields);
            table.primaryKey = primaryKey;
            for (Map<String, String> row : rows) {
                table.rows.add(copyRows ? new LinkedHashMap<>(row) : row);
            }
            return table;
        }

        int indexOfKey(String keyValue) {
            for (int i = 0; i < rows.size(); i++) {
                if (Objects.equals(rows.get(i).get(primaryKey), keyValue)) {
                    return i;
                }
            }
            return -1;
        }
    }

    private static final Map<String, RealmFile> FILES = new HashMap<>();

    static synchronized RealmFile get(File file) {
        String path = file.getAbsolutePath();
        RealmFile realmFile = FILES.get(path);
        if (realmFile == null) {
            realmFile = new RealmFile(new File(path));
            FILES.put(path, realmFile);
        }
        return realmFile;
    }

    static LinkedHashMap<String, Table> copy(Map<String, Table> tables, boolean copyRows) {
        LinkedHashMap<String, Table> copy = new LinkedHashMap<>();
        for (Table table : tables.values()) {
            copy.put(table.name, table.copy(copyRows));
        }
        return copy;
    }

    final File file;
    /** One writer at a time; a semaphore, so any thread may end the write. */
    final Semaphore writeLock = new Semaphore(1, true);
    volatile Thread writer;
    private volatile LinkedHashMap<String, Table> tables = new LinkedHashMap<>();
    private long version = -1;
    private long seenModified = -1;
    private long seenLength = -1;

    private RealmFile(File file) {
        this.file = file;
    }

    /** The committed tables, read-only. */
    Map<String, Table> tables() {
        return tables;
    }

    /**
     * Brings the store in line with the file (read again when something else changed it), creates
     * it at the configuration's version when missing, then migrates an older store or refuses it.
     */
    void open(RealmConfiguration configuration) {
        long found;
        synchronized (this) {
            refresh();
            if (version < 0) {
                try {
                    write(configuration.schemaVersion, new LinkedHashMap<String, Table>());
                } catch (IOException e) {
                    throw new RealmException("Could not create " + file + ": " + e.getMessage());
                }
            }
            found = version;
        }
        if (found > configuration.schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + configuration.schemaVersion
                    + " is less than last set version " + found + ".");
        }
        if (found < configuration.schemaVersion) {
            if (configuration.migration == null) {
                throw new RealmMigrationNeededException("Realm on disk (" + file + ") needs to migrate from v"
                        + found + " to v" + configuration.schemaVersion);
            }
            try {
                migrate(configuration);
            } catch (FileNotFoundException e) {
                throw new RealmException(e.getMessage());
            }
        }
    }

    /**
     * Runs the configuration's migration over a copy of the stored tables, inside the one write,
     * and publishes the result at the new version only when it completes.
     */
    void migrate(RealmConfiguration configuration) throws FileNotFoundException {
        if (configuration.migration == null) {
            throw new RealmMigrationNeededException("RealmMigration must be provided.");
        }
        writeLock.acquireUninterruptibly();
        try {
            long oldVersion;
            LinkedHashMap<String, Table> working;
            synchronized (this) {
                refresh();
                if (version < 0) {
                    throw new FileNotFoundException("Cannot migrate a Realm file which doesn't exist: " + file);
                }
                oldVersion = version;
                working = copy(tables, true);
            }
            if (oldVersion >= configuration.schemaVersion) {
                return;
            }
            configuration.migration.migrate(new DynamicRealm(working, oldVersion), oldVersion, configuration.schemaVersion);
            synchronized (this) {
                write(configuration.schemaVersion, working);
            }
        } catch (IOException e) {
            throw new RealmException("Could not write " + file + ": " + e.getMessage());
        } finally {
            writeLock.release();
        }
    }

    synchronized void commit(LinkedHashMap<String, Table> working) throws IOException {
        write(version, working);
    }

    private void refresh() {
        if (!file.exists()) {
            version = -1;
            tables = new LinkedHashMap<>();
            seenModified = -1;
            seenLength = -1;
            return;
        }
        if (file.lastModified() == seenModified && file.length() == seenLength) {
            return;
        }
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            LinkedHashMap<String, Table> loaded = new LinkedHashMap<>();
            JSONArray classes = root.getJSONArray("classes");
            for (int i = 0; i < classes.length(); i++) {
                JSONObject jsonClass = classes.getJSONObject(i);
                Table table = new Table(jsonClass.getString("name"));
                table.primaryKey = jsonClass.isNull("primaryKey") ? null : jsonClass.getString("primaryKey");
                JSONArray fields = jsonClass.getJSONArray("fields");
                for (int f = 0; f < fields.length(); f++) {
                    JSONObject field = fields.getJSONObject(f);
                    if (!RealmFieldType.STRING.name().equals(field.getString("type"))) {
                        throw new JSONException("unsupported field type " + field.getString("type"));
                    }
                    table.fields.put(field.getString("name"), field.getBoolean("required"));
                }
                JSONArray rows = jsonClass.getJSONArray("rows");
                for (int r = 0; r < rows.length(); r++) {
                    JSONObject jsonRow = rows.getJSONObject(r);
                    Map<String, String> row = new LinkedHashMap<>();
                    for (String field : table.fields.keySet()) {
                        row.put(field, jsonRow.isNull(field) ? null : jsonRow.getString(field));
                    }
                    table.rows.add(row);
                }
                loaded.put(table.name, table);
            }
            version = root.getLong("schemaVersion");
            tables = loaded;
            seenModified = file.lastModified();
            seenLength = file.length();
        } catch (IOException | JSONException e) {
            throw new RealmException("Could not read " + file + ": " + e.getMessage());
        }
    }

    /** Writes the whole store atomically, then publishes it as the committed state. */
    private void write(long newVersion, LinkedHashMap<String, Table> newTables) throws IOException {
        JSONObject root = new JSONObject();
        try {
            root.put("schemaVersion", newVersion);
            JSONArray classes = new JSONArray();
            for (Table table : newTables.values()) {
                JSONObject jsonClass = new JSONObject();
                jsonClass.put("name", table.name);
                jsonClass.put("primaryKey", table.primaryKey == null ? JSONObject.NULL : table.primaryKey);
                JSONArray fields = new JSONArray();
                for (Map.Entry<String, Boolean> field : table.fields.entrySet()) {
                    fields.put(new JSONObject()
                            .put("name", field.getKey())
                            .put("type", RealmFieldType.STRING.name())
                            .put("required", field.getValue().booleanValue()));
                }
                jsonClass.put("fields", fields);
                JSONArray rows = new JSONArray();
                for (Map<String, String> row : table.rows) {
                    JSONObject jsonRow = new JSONObject();
                    for (String field : table.fields.keySet()) {
                        String value = row.get(field);
                        jsonRow.put(field, value == null ? JSONObject.NULL : value);
                    }
                    rows.put(jsonRow);
                }
                jsonClass.put("rows", rows);
                classes.put(jsonClass);
            }
            root.put("classes", classes);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File temporary = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
            writer.write(root.toString());
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        seenModified = file.lastModified();
        seenLength = file.length();
        version = newVersion;
        tables = newTables;
    }
}
