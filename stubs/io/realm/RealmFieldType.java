/*
 * Stands in for the Realm database's io.realm.RealmFieldType (Realm is served by no registry
 * here). The replacement stores String fields only, the one type the app's model uses.
 */
package io.realm;

public enum RealmFieldType {
    STRING
}
