package com.bravera.bravera.data;

import com.bravera.bravera.helpers.CustomLog;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;

/**
 * Realm schema migration for LocalStorageItem. The steps run in sequence, so a database at any
 * older version passes through every later step.
 */
public class CustomMigration implements RealmMigration {

    public static final String LOG_TAG = "CustomMigration";

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        CustomLog.d(LOG_TAG, "Migration triggered from oldVersion: " + String.valueOf(oldVersion) + " to newVersion: " + String.valueOf(newVersion));

        logSchema(realm);

        // Migrate from version 1 to version 2
        if (oldVersion == 1) {
            migrateFrom1To2(realm);
            CustomLog.d(LOG_TAG, "Successfully migrated realm database from version 1 to version 2");
            oldVersion = 2;
        }

        // Migrate from version 2 to version 3
        if (oldVersion == 2) {
            migrateFrom2To3(realm);
            CustomLog.d(LOG_TAG, "Successfully migrated realm database from version 2 to version 3");
            oldVersion = 3;
        }

        // Migrate from version 3 to version 4
        if (oldVersion == 3) {
            migrateFrom3To4(realm);
            CustomLog.d(LOG_TAG, "Successfully migrated realm database from version 3 to version 4");
        }
    }

    public void migrateFrom1To2(DynamicRealm realm) {
        RealmSchema schema = realm.getSchema();
        CustomLog.d(LOG_TAG, "As oldVersion is 1, migrating old table to support null values by setting all three fields of LocalStorageItem to be NotNullable");
        schema.get("LocalStorageItem")
                .setNullable("key", false)
                .setNullable("type", false)
                .setNullable("value", false);
    }

    public void migrateFrom2To3(DynamicRealm realm) {
        RealmSchema schema = realm.getSchema();
        CustomLog.d(LOG_TAG, "As oldVersion is 2, migrating old table to support duplicate key values by creating a key-type composite column used as the primary key");

        // 1: Create id column
        CustomLog.d(LOG_TAG, "2-3: Adding field \"id\" to schema");
        // The new field starts without values. Step 2 fills it before it becomes the primary key,
        // which needs unique values.
        schema.get("LocalStorageItem")
                .addField("id", String.class);

        // 2: Populate it, using a somewhat complex method to ensure unique keys
        CustomLog.d(LOG_TAG, "2-3: populating field \"id\" in dynamicRealmDatabase");
        RealmResults<DynamicRealmObject> resultSet = realm.where("LocalStorageItem").findAll();
        for (DynamicRealmObject o : resultSet) {
            String type = o.getString("type"); // get type column
            String key = o.getString("key"); // get key column
            // Escaping quotes as \" keeps the "-" separator recoverable when a type or key itself
            // contains quotes.
            String escapedType = type.replaceAll("\"", "\\\\\""); // escape double quotes
            String escapedKey = key.replaceAll("\"", "\\\\\"");
            // For example, type a and key b give "a"-"b". The id is unique because the key and
            // type pair is unique.
            String output = "\"" + escapedType + "\"-\"" + escapedKey + "\""; // wrap id in special chars that allow us to break it out later
            o.setString("id", output);
            CustomLog.d(LOG_TAG, "2-3: Populating: " + type + " " + key + " => " + output);
        }

        // 3: Check the newly created ID column to ensure that the id string we parse matches the expected keys and types
        // this way we can see if realm is parsing values from the database wrong
        CustomLog.d(LOG_TAG, "2-3: checking if \"id\" in dynamicRealmDatabase");
        // Every id is re-read and decoded. Any mismatch throws, which aborts the migration before
        // the primary key changes.
        for (DynamicRealmObject o : resultSet) {
            String id = o.getString("id"); // get the id that we parsed
            // For example, "a"-"b" splits into "a and b". The outer quotes are then stripped, and
            // \" is turned back into ".
            String parsedType = id.split("\"-\"")[0].substring(1).replaceAll("\\\\\"", "\""); // break out of the wrapping and unescape double quotes
            String parsedKey = id.split("\"-\"")[1]; // split on the separator and take the second element
            parsedKey = parsedKey.substring(0,parsedKey.length()-1).replaceAll("\\\\\"", "\""); // break out of the wrapping and unescape double quotes
            String type = o.getString("type"); // get type column
            String key = o.getString("key"); // get key column
            CustomLog.d(LOG_TAG, "2-3: Validating: " + parsedType + " " + parsedKey + " => " + type + "," + key);
            if (!parsedType.equals(type) || !parsedKey.equals(key)) {
                throw new IllegalStateException("CustomMigration error: failed to create reverseable field \"id\".");
            }
        }

        // 4: Now we remove the type primary key and add the id one
        schema.get("LocalStorageItem")
            .removePrimaryKey()
            .addPrimaryKey("id");
    }

    public void migrateFrom3To4(DynamicRealm realm) {
        CustomLog.d(LOG_TAG, "Migrating from schema version 3 to 4 by ensuring that LocalStorageItem.id is marked required");
        RealmObjectSchema localStorageSchema = realm.getSchema().get("LocalStorageItem");
        // The id is only made required when it is still optional, so running this step on an
        // already-required column changes nothing.
        if (!localStorageSchema.isRequired("id")) {
            CustomLog.i(LOG_TAG, "LocalStorageItem.id is not required. Making it required");
            localStorageSchema.setRequired("id", true);
        }
    }

    /**
     * Output the schema version and details of all classes and fields in the database to verbose log
     *
     * @param realm DynamicRealm object
     */
    public void logSchema(DynamicRealm realm) {

        // This runs before any step, so it logs the schema as it was found at the old version.
        CustomLog.v(LOG_TAG, "Outputting details of Realm schema, version=" + realm.getVersion());

        // for each 'class'
        for (RealmObjectSchema objectSchema : realm.getSchema().getAll()) {
            String className = objectSchema.getClassName();
            CustomLog.v(LOG_TAG, (String.format("class=%s, primaryKey=%s", className, objectSchema.getPrimaryKey())));

            // each field
            for (String fieldName : objectSchema.getFieldNames()) {
                CustomLog.v(LOG_TAG, String.format("%s.%s type=%s, isRequired=%b", className, fieldName, objectSchema.getFieldType(fieldName).name(), objectSchema.isRequired(fieldName)));
            }
        }
    }
}
