/*
 * Stands in for the Realm database's io.realm.RealmObject (Realm is served by no registry here):
 * the base of stored model classes. An object read from or copied into a Realm remembers that
 * Realm; its own fields are a detached copy of the row.
 */
package io.realm;

public abstract class RealmObject {

    transient Realm realm;

    /** Deletes this object's row (by primary key); must run inside a write. */
    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        realm.delete(this, true);
    }
}
