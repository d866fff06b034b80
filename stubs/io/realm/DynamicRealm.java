/*
 * Stands in for the Realm database's io.realm.DynamicRealm (Realm is served by no registry here):
 * the untyped view a RealmMigration works on, over a copy of the stored tables that is saved at
 * the new version only when the migration completes.
 */
package io.realm;

import java.util.Map;

public class DynamicRealm {

    private final Map<String, RealmFile.Table> tables;
    private final long version;

    DynamicRealm(Map<String, RealmFile.Table> tables, long version) {
        this.tables = tables;
        this.version = version;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(tables);
    }

    public long getVersion() {
        return version;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        RealmFile.Table table = tables.get(className);
        if (table == null) {
            throw new IllegalArgumentException("Class does not exist in the Realm and cannot be queried: " + className);
        }
        return new RealmQuery<>(table);
    }
}
