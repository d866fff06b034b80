/*
 * Stands in for the Realm database's io.realm.exceptions.RealmError (Realm is served by no
 * registry here).
 */
package io.realm.exceptions;

public class RealmError extends Error {
    public RealmError(String detailMessage) {
        super(detailMessage);
    }
}
