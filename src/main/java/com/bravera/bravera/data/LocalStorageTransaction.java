/*
 * Wraps one default Realm instance for a write transaction and records which LocalStorageItem ids
 * it changed. The expected order is begin, make changes while calling logModifiedLocalStorageItem,
 * then commit or rollback, then close. After the write succeeds, commit passes each logged id to
 * LocalStorageCacheManager.flagItemForUpdate. Once the instance is closed, getRealmInstance,
 * begin, rollback and commit raise RealmError.
 */
package com.bravera.bravera.data;

import io.realm.Realm;
import io.realm.exceptions.RealmError;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class holds an instance of Realm and safely performs a transaction of database changes.
 * If transaction is rolled back or fails, nothing from the transaction is added to the database.
 */
public class LocalStorageTransaction {
    public static final String LOG_TAG = "LocalStorageTransaction";
    private Realm realm;
    /**
     * Keeps insertion order and drops duplicates, so an item changed several times is flagged
     * once, in the order it was first logged.
     */
    private Set<String> modifiedLocalStorageItemIds = new LinkedHashSet<>();

    public LocalStorageTransaction() {
        realm = Realm.getDefaultInstance();
    }

    public Realm getRealmInstance() {
        if (this.isClosed()) {
            throw new RealmError("Failed to get Realm Instance, Realm instance has been closed.");
        }
        return realm;
    }

    public void begin() {
        if (this.isClosed()) {
            throw new RealmError("Failed to begin transaction, Realm Instance has been closed.");
        } else if (this.isInTransaction()) {
            throw new RealmError("Failed to begin transaction, Realm Instance is already in transaction.");
        }
        realm.beginTransaction();
    }

    /**
     * Calls on a closed instance are dropped silently. Rollback does not clear the set, so ids
     * stay in it after a rollback.
     */
    public void logModifiedLocalStorageItem(String localStorageItemId) {
        if (!this.isClosed()) {
            modifiedLocalStorageItemIds.add(localStorageItemId);
        }
    }

    public void logModifiedLocalStorageItem(LocalStorageItem localStorageItem) {
        if (!this.isClosed()) {
            modifiedLocalStorageItemIds.add(localStorageItem.getId());
        }
    }

    public void rollback() {
        if (this.isClosed()) {
            throw new RealmError("Failed to rollback transaction, Realm Instance has been closed.");
        }
        realm.cancelTransaction();
    }

    public void commit() {
        if (this.isClosed()) {
            throw new RealmError("Failed to commit transaction, Realm Instance has been closed.");
        }
        realm.commitTransaction();
        // Runs only after commitTransaction returns, so cache flags are raised only for changes
        // that reached the database.
        this.updateLocalStorageCache();
    }

    private void updateLocalStorageCache() {
        for (String localStorageItemId: modifiedLocalStorageItemIds) {
            LocalStorageCacheManager.flagItemForUpdate(localStorageItemId);
        }
        modifiedLocalStorageItemIds.clear();
    }

    public void close() {
        if (!this.isClosed()) {
            realm.close();
        }
    }

    public boolean isInTransaction() {
        return !this.isClosed() && realm.isInTransaction();
    }

    public boolean isClosed() {
        return realm.isClosed();
    }
}
