/*
 * Stands in for the Realm database's io.realm.RealmSchema (Realm is served by no registry here):
 * the classes of a store, as a migration's DynamicRealm sees them.
 */
package io.realm;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RealmSchema {

    private final Map<String, RealmFile.Table> tables;

    RealmSchema(Map<String, RealmFile.Table> tables) {
        this.tables = tables;
    }

    /** The class's schema, or null when the store has no such class. */
    public RealmObjectSchema get(String className) {
        RealmFile.Table table = tables.get(className);
        return table == null ? null : new RealmObjectSchema(table);
    }

    public Set<RealmObjectSchema> getAll() {
        Set<RealmObjectSchema> all = new LinkedHashSet<>();
        for (RealmFile.Table table : tables.values()) {
            all.add(new RealmObjectSchema(table));
        }
        return all;
    }
}
