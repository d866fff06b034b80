/*
 * Stands in for the Realm database's io.realm.exceptions.RealmException (Realm is served by no
 * registry here).
 */
package io.realm.exceptions;

public class RealmException extends RuntimeException {
    public RealmException(String detailMessage) {
        super(detailMessage);
    }
}
