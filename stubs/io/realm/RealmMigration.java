/*
 * Stands in for the Realm database's io.realm.RealmMigration (Realm is served by no registry
 * here): run by the replacement when a store on disk has an older schema version.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
