/*
 * Stands in for the Realm database's io.realm.Realm (Realm is served by no registry here): a
 * working replacement with only the members the app calls, storing to the JSON file described in
 * RealmFile (getFilesDir()/<configuration name>).
 *
 * getDefaultInstance() on a thread that already holds an open instance of the same file returns
 * that instance again, counting references; the last close() closes it and discards a write left
 * open. One write at a time per file across threads: beginTransaction() waits for another
 * thread's write, and throws IllegalStateException at once when this thread already has one.
 * Objects read are detached copies of the rows: their getters keep working after close() or
 * deleteFromRealm(), and results are snapshots, so deleting while iterating is legal.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> OPEN_ON_THREAD = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private final String path;
    private final RealmFile file;
    private final Map<String, Realm> openOnThread;
    private int references = 1;
    private boolean closed;
    /** The tables being written, copied from the committed ones at beginTransaction; null when no write is open. */
    private LinkedHashMap<String, RealmFile.Table> working;

    private Realm(String path, RealmFile file, Map<String, Realm> openOnThread) {
        this.path = path;
        this.file = file;
        this.openOnThread = openOnThread;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File filesDir() {
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        String path = configuration.file.getAbsolutePath();
        Map<String, Realm> openOnThread = OPEN_ON_THREAD.get();
        Realm realm = openOnThread.get(path);
        if (realm != null) {
            realm.references++;
            return realm;
        }
        RealmFile file = RealmFile.get(configuration.file);
        file.open(configuration);
        realm = new Realm(path, file, openOnThread);
        openOnThread.put(path, realm);
        return realm;
    }

    public static void migrateRealm(RealmConfiguration configuration) throws FileNotFoundException {
        RealmFile.get(configuration.file).migrate(configuration);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (working != null || file.writer == Thread.currentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + path);
        }
        file.writeLock.acquireUninterruptibly();
        file.writer = Thread.currentThread();
        working = RealmFile.copy(file.tables(), false);
    }

    public void commitTransaction() {
        checkOpen();
        checkInTransaction("Changing Realm data can only be done from inside a transaction.");
        try {
            file.commit(working);
        } catch (IOException e) {
            // The write stays open, so the caller can still cancel it.
            throw new RealmException("Could not write " + path + ": " + e.getMessage());
        }
        endWrite();
    }

    public void cancelTransaction() {
        checkOpen();
        checkInTransaction("Can't cancel a non-existing write transaction");
        endWrite();
    }

    public boolean isInTransaction() {
        return !closed && working != null;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (closed || --references > 0) {
            return;
        }
        if (working != null) {
            endWrite();
        }
        closed = true;
        if (openOnThread.get(path) == this) {
            openOnThread.remove(path);
        }
    }

    /** Inserts the object's row, or replaces the row with the same primary key; returns the stored copy. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        checkInTransaction("Changing Realm data can only be done from inside a transaction.");
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) object.getClass();
        RealmFile.Table table = table(clazz, true);
        if (table.primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
        Map<String, String> row = new LinkedHashMap<>();
        try {
            for (Field field : fields(clazz)) {
                String value = (String) field.get(object);
                if (value == null && table.fields.get(field.getName())) {
                    throw new IllegalArgumentException("Trying to set non-nullable field '" + field.getName() + "' to null.");
                }
                row.put(field.getName(), value);
            }
        } catch (IllegalAccessException e) {
            throw new RealmException(e.toString());
        }
        int index = table.indexOfKey(row.get(table.primaryKey));
        if (index >= 0) {
            table.rows.set(index, row);
        } else {
            table.rows.add(row);
        }
        return toObject(clazz, row);
    }

    /** Removes the object's row (found by primary key); false, or an exception when required, if it is gone. */
    boolean delete(RealmObject object, boolean mustExist) {
        checkOpen();
        checkInTransaction("Cannot modify managed objects outside of a write transaction.");
        RealmFile.Table table = table(object.getClass(), false);
        int index = -1;
        try {
            for (Field field : fields(object.getClass())) {
                if (field.getName().equals(table.primaryKey)) {
                    index = table.indexOfKey((String) field.get(object));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RealmException(e.toString());
        }
        if (index < 0) {
            if (mustExist) {
                throw new IllegalStateException("Object is no longer managed by Realm. Has it been deleted?");
            }
            return false;
        }
        table.rows.remove(index);
        return true;
    }

    /**
     * The class's table as this instance sees it (the open write's copy, else the last commit). A
     * class never stored gets an empty table, added to the write when create is set. A stored
     * schema that differs from the class needs a migration.
     */
    RealmFile.Table table(Class<?> clazz, boolean create) {
        RealmFile.Table expected = new RealmFile.Table(clazz.getSimpleName());
        for (Field field : fields(clazz)) {
            expected.fields.put(field.getName(), field.isAnnotationPresent(Required.class));
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                expected.primaryKey = field.getName();
            }
        }
        Map<String, RealmFile.Table> view = working != null ? working : file.tables();
        RealmFile.Table table = view.get(expected.name);
        if (table == null) {
            if (create) {
                working.put(expected.name, expected);
            }
            return expected;
        }
        if (!table.fields.equals(expected.fields) || !Objects.equals(expected.primaryKey, table.primaryKey)) {
            throw new RealmMigrationNeededException("Migration is required: the stored schema of " + expected.name
                    + " (fields " + table.fields + ", primary key " + table.primaryKey + ") differs from the class (fields "
                    + expected.fields + ", primary key " + expected.primaryKey + ")");
        }
        return table;
    }

    <E> E toObject(Class<E> clazz, Map<String, String> row) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            for (Field field : fields(clazz)) {
                field.set(object, row.get(field.getName()));
            }
            ((RealmObject) object).realm = this;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create " + clazz.getName() + ": " + e);
        }
    }

    /** The stored fields of a model class: its declared fields and its superclasses' up to RealmObject, less static and transient ones. */
    private static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                            continue;
                        }
                        if (field.getType() != String.class) {
                            throw new IllegalArgumentException("Only String fields can be stored: " + field);
                        }
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    private void endWrite() {
        working = null;
        file.writer = null;
        file.writeLock.release();
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction(String message) {
        if (working == null) {
            throw new IllegalStateException(message);
        }
    }
}
