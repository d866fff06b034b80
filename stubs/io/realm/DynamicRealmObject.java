/*
 * Stands in for the Realm database's io.realm.DynamicRealmObject (Realm is served by no registry
 * here): one row seen by name during a migration; setters change the migration's copy.
 */
package io.realm;

import java.util.Map;

public class DynamicRealmObject {

    private final RealmFile.Table table;
    private final Map<String, String> row;

    DynamicRealmObject(RealmFile.Table table, Map<String, String> row) {
        this.table = table;
        this.row = row;
    }

    public String getString(String fieldName) {
        checkField(fieldName);
        return row.get(fieldName);
    }

    public void setString(String fieldName, String value) {
        checkField(fieldName);
        if (value == null && table.fields.get(fieldName)) {
            throw new IllegalArgumentException("Trying to set non-nullable field '" + fieldName + "' to null.");
        }
        row.put(fieldName, value);
    }

    private void checkField(String fieldName) {
        if (!table.fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
        }
    }
}
