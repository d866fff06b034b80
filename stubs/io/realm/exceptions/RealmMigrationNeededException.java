/*
 * Stands in for the Realm database's io.realm.exceptions.RealmMigrationNeededException (Realm is
 * served by no registry here): thrown when a store on disk has an older schema version and the
 * configuration has no migration.
 */
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String detailMessage) {
        super(detailMessage);
    }
}
