/*
 * Stands in for the Realm database's io.realm.RealmObjectSchema (Realm is served by no registry
 * here): reads and changes one class's fields, required flags and primary key during a migration.
 */
package io.realm;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {

    private final RealmFile.Table table;

    RealmObjectSchema(RealmFile.Table table) {
        this.table = table;
    }

    public String getClassName() {
        return table.name;
    }

    public Set<String> getFieldNames() {
        return new LinkedHashSet<>(table.fields.keySet());
    }

    public RealmFieldType getFieldType(String fieldName) {
        checkField(fieldName);
        // Always STRING in this stub, which stores only String fields; Realm returns the field's
        // actual declared type.
        return RealmFieldType.STRING;
    }

    public boolean isRequired(String fieldName) {
        checkField(fieldName);
        return table.fields.get(fieldName);
    }

    /** Making a field required turns its null values into the default "". */
    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        boolean current = isRequired(fieldName);
        if (required && current) {
            throw new IllegalStateException("Field is already required: " + fieldName);
        }
        if (!required && !current) {
            throw new IllegalStateException("Field is already nullable: " + fieldName);
        }
        if (required) {
            for (Map<String, String> row : table.rows) {
                if (row.get(fieldName) == null) {
                    row.put(fieldName, "");
                }
            }
        }
        table.fields.put(fieldName, required);
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return setRequired(fieldName, !nullable);
    }

    /** Adds a nullable String field; existing rows hold null in it. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // This stub accepts only String and throws IllegalArgumentException for any other type,
        // whereas Realm's addField also accepts its other supported field types, such as Integer,
        // Boolean or Date.
        if (fieldType != String.class) {
            throw new IllegalArgumentException("Only String fields can be stored: " + fieldType);
        }
        if (table.fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + fieldName);
        }
        table.fields.put(fieldName, false);
        for (Map<String, String> row : table.rows) {
            row.put(fieldName, null);
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        checkField(fieldName);
        if (table.primaryKey != null) {
            throw new IllegalStateException(table.name + " already has a primary key: " + table.primaryKey);
        }
        Set<String> seen = new HashSet<>();
        for (Map<String, String> row : table.rows) {
            if (!seen.add(row.get(fieldName))) {
                throw new IllegalArgumentException("Field '" + fieldName + "' of " + table.name
                        + " has duplicate values and cannot be the primary key: " + row.get(fieldName));
            }
        }
        table.primaryKey = fieldName;
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        getPrimaryKey();
        table.primaryKey = null;
        return this;
    }

    public String getPrimaryKey() {
        if (table.primaryKey == null) {
            throw new IllegalStateException(table.name + " doesn't have a primary key.");
        }
        return table.primaryKey;
    }

    private void checkField(String fieldName) {
        if (!table.fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + table.name + "': " + fieldName);
        }
    }
}
