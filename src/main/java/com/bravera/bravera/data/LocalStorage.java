/*
 * Stores string values in Realm as LocalStorageItem objects addressed by a key and a type, with
 * lookups, key listing, counting, writes, deletes and a full wipe. Every operation asks
 * getRealmInstance for a Realm: with no LocalStorageTransaction (or with ignoreTransaction set) it
 * opens the default instance and closes it in a finally block, while with a transaction it works
 * on the transaction's instance, leaves it open and never begins or commits a write itself.
 * Failures inside a transaction are rethrown as RealmException, apart from one deleted-object case
 * in removeItem; without a transaction they are logged and the method returns its default value.
 * Writes and deletes made through a transaction are reported to it with
 * logModifiedLocalStorageItem.
 */
package com.bravera.bravera.data;

import com.bravera.bravera.helpers.CustomLog;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.exceptions.RealmException;

import java.util.Collection;
import java.util.HashSet;

public class LocalStorage {
    public static final String LOG_TAG = "LocalStorage";

    /**
     * Shorthand that always honours the transaction; used by the methods that have no
     * ignoreTransaction flag.
     */
    private Realm getRealmInstance(LocalStorageTransaction transaction) {
        return this.getRealmInstance(transaction, false);
    }

    /**
     * Each caller closes the returned Realm only when it was opened here, repeating this same
     * condition in its finally block, so the transaction's instance stays open for its owner.
     */
    private Realm getRealmInstance(LocalStorageTransaction transaction, boolean ignoreTransaction) {
        if (transaction == null || ignoreTransaction) {
            // Without a transaction, or when told to ignore it, use the default Realm instance
            return Realm.getDefaultInstance();
        } else {
            // Reuse the Realm instance owned by the open transaction
            return transaction.getRealmInstance();
        }
    }

    /**
     * Reports whether an item matches both key and type; a null key gives false without touching
     * Realm. ignoreTransaction makes it query a fresh default instance even when a transaction is
     * passed, but a query failure is still rethrown, because that branch checks only for a
     * non-null transaction.
     */
    public boolean hasItem(
            String key,
            String type,
            LocalStorageTransaction transaction,
            boolean ignoreTransaction
    ) {
        if (key == null) {
            return false;
        }

        boolean result = false;
        Realm localStoragePluginRealmInstance = this.getRealmInstance(transaction, ignoreTransaction);

        try {
            LocalStorageItem cachedObject = null;

            try {
                // Matches on both fields; findFirst returns null when nothing matches, which
                // leaves result false.
                cachedObject = localStoragePluginRealmInstance
                        .where(LocalStorageItem.class)
                        .equalTo("key", key)
                        .equalTo("type", type)
                        .findFirst();
            } catch (Exception exception) {
                if (transaction != null) {
                    throw new RealmException(
                            String.format(
                                    "LocalStorage transaction failed: hadItem(\"%s\",\"%s\")",
                                    key,
                                    type
                            )
                    );
                } else {
                    // Outside a transaction the error is only logged, and cachedObject stays null,
                    // so the method reports false.
                    CustomLog.exception(LOG_TAG, exception);
                }
            }

            if (cachedObject != null) {
                result = true;
            }
        } finally {
            // Don't close the realm instance if we are a transaction
            if (transaction == null || ignoreTransaction) {
                localStoragePluginRealmInstance.close();
            }
        }

        return result;
    }

    /**
     * Returns contents of localstorage for {type,key}
     */
    public String getItem(String key, String type) {
        return this.getItem(key, type, null, false);
    }

    public String getItem(String key, String type, LocalStorageTransaction transaction) {
        return this.getItem(key, type, transaction, false);
    }

    /**
     * Looks up the value the same way as hasItem. For example, getItem("loginOnline",
     * "storageString") with no transaction on an empty database opens the default Realm, finds no
     * match, keeps the initial empty result and closes the instance. A null key or a logged
     * failure gives the same empty result.
     */
    public String getItem(
            String key,
            String type,
            LocalStorageTransaction transaction,
            boolean ignoreTransaction
    ) {
        if (key == null) {
            return "";
        }

        String result = "";
        Realm localStoragePluginRealmInstance = this.getRealmInstance(transaction, ignoreTransaction);

        try {
            LocalStorageItem cachedObject = null;

            try {
                cachedObject = localStoragePluginRealmInstance
                        .where(LocalStorageItem.class)
                        .equalTo("key", key)
                        .equalTo("type", type)
                        .findFirst();
            } catch (Exception exception) {
                if (transaction != null) {
                    throw new RealmException(
                            String.format(
                                    "LocalStorage transaction failed: getItem(\"%s\",\"%s\")",
                                    key,
                                    type
                            )
                    );
                } else {
                    CustomLog.exception(LOG_TAG, exception);
                }
            }

            // The value is read inside the try, before the finally block can close the Realm; a
            // managed object cannot be read once its instance is closed.
            if (cachedObject != null) {
                result = cachedObject.getValue();
            }
        } finally {
            // Don't close the realm instance if we are a transaction
            if (transaction == null || ignoreTransaction) {
                localStoragePluginRealmInstance.close();
            }
        }

        return result;
    }

    public Collection<String> getKeysByType(String type) {
        return this.getKeysByType(type, null);
    }

    /**
     * Collects the keys of every item of the given type into a HashSet, so no order is kept. A
     * null type gives an empty set. There is no ignoreTransaction flag here, so a passed
     * transaction's instance is always used and left open.
     */
    public Collection<String> getKeysByType(String type, LocalStorageTransaction transaction) {
        if (type == null) {
            return new HashSet<String>();
        }

        Collection<String> result = new HashSet<>();

        Realm realm = this.getRealmInstance(transaction);
        try {
            try {
                RealmResults<LocalStorageItem> realmResults = realm.where(LocalStorageItem.class).equalTo("type", type).findAll();
                for (LocalStorageItem item : realmResults) {
                    // Keys are copied out as plain strings while the Realm is open, so the
                    // returned set stays usable after it is closed.
                    result.add(item.getKey());
                }
            } catch (Exception exception) {
                if (transaction != null) {
                    throw new RealmException(
                            "LocalStorage transaction failed: getKeysByType(\"" + type + "\")"
                    );
                } else {
                    // A failure part-way through the loop leaves the keys gathered so far in the
                    // returned set.
                    CustomLog.exception(LOG_TAG, exception);
                }
            }
        } finally {
            // Don't close the realm instance if we are a transaction
            if (transaction == null) {
                realm.close();
            }
        }
        return result;
    }

    public long countData(String type) {
        return this.countData(type, null);
    }

    /**
     * Counts items of the type with a Realm count query instead of loading them; a null type or a
     * logged failure gives 0.
     */
    public long countData(String type, LocalStorageTransaction transaction) {
        if (type == null) {
            return 0;
        }
        long count = 0;
        Realm localStoragePluginRealmInstance = this.getRealmInstance(transaction);

        try {
            try {
                count = localStoragePluginRealmInstance
                        .where(LocalStorageItem.class)
                        .equalTo("type", type)
                        .count();
            } catch (Exception exception) {
                if (transaction != null) {
                    throw new RealmException(
                            "LocalStorage transaction failed: countData(\"" + type + "\")"
                    );
                } else {
                    CustomLog.exception(LOG_TAG, exception);
                }
            }
        } finally {
            if (transaction == null) {
                localStoragePluginRealmInstance.close();
            }
        }

        return count;
    }

    /**
     * Write {value} into localStorage for {type,key}.
     */
    public void setItem(String key, String type, String value) {
        this.setItem(key, type, value, null);
    }

    /**
     * Inserts or overwrites the value for key and type, and does nothing if any argument is null.
     * Without a transaction it begins, commits and closes its own write. With one it only stages
     * the object on the transaction's Realm and records it with logModifiedLocalStorageItem,
     * leaving the commit to the transaction's owner.
     */
    public void setItem(
            String key,
            String type,
            String value,
            LocalStorageTransaction transaction
    ) {
        if (key == null || type == null || value == null) {
            return;
        }
        Realm realm = this.getRealmInstance(transaction);
        // A write begun here is cancelled if it fails. One this thread already had open is left
        // to its owner.
        boolean ownWrite = transaction == null && !realm.isInTransaction();
        try {
            try {
                if (transaction == null) {
                    realm.beginTransaction();
                }

                LocalStorageItem newObject = new LocalStorageItem();
                newObject.setKey(key);
                newObject.setType(type);
                newObject.setValue(value);

                // Inserts the unmanaged object, or overwrites the stored object sharing its
                // primary key.
                realm.copyToRealmOrUpdate(newObject);

                if (transaction == null) {
                    realm.commitTransaction();
                } else {
                    transaction.logModifiedLocalStorageItem(newObject);
                }
            } catch (Exception exception) {
                if (transaction != null) {
                    // The message carries the value's length rather than its contents.
                    throw new RealmException(
                            String.format(
                                    "LocalStorage transaction failed: setItem(\"%s\",\"%s\",Char[%d])",
                                    key,
                                    type,
                                    value.length()
                            )
                    );
                } else {
                    // The failed write is rolled back, and the caller gets no exception or return
                    // value signalling it.
                    CustomLog.exception(LOG_TAG, exception);
                    if (ownWrite && realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                }
            }
        } finally {
            if (transaction == null) {
                realm.close();
            }
        }
    }

    public void removeItem(String key, String type) {
        this.removeItem(key, type, null);
    }

    /**
     * Deletes the item for key and type if present; a missing item is not an error, and a null key
     * makes it a no-op. Unlike in setItem, the lookup, delete and commit all share one handler.
     */
    public void removeItem(String key, String type, LocalStorageTransaction transaction) {
        if (key == null) {
            return;
        }

        Realm realm = this.getRealmInstance(transaction);
        // As in setItem, only a write begun here is cancelled if it fails.
        boolean ownWrite = transaction == null && !realm.isInTransaction();

        LocalStorageItem cachedObject;
        try {
            if (transaction == null) {
                realm.beginTransaction();
            }

            // Get the item if it exists
            cachedObject = realm
                    .where(LocalStorageItem.class)
                    .equalTo("key", key)
                    .equalTo("type", type)
                    .findFirst();
            // Check to see if the key has ever been set
            if (cachedObject != null) {
                cachedObject.deleteFromRealm();
            }

            if (transaction == null) {
                realm.commitTransaction();
            } else {
                // If logging the deleted object fails with Realm's no-longer-managed error, the
                // handler below records its id instead.
                transaction.logModifiedLocalStorageItem(cachedObject);
            }
        } catch (Exception exception) {
            if (transaction == null) {
                CustomLog.exception(LOG_TAG, exception);
                if (ownWrite && realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
            } else {
                // Only that exact error is downgraded to a warning, with the item recorded by the
                // id built from type and key, so the transaction still learns of the deletion.
                // Every other failure is rethrown with the original exception's text.
                if (exception instanceof IllegalStateException
                        && exception.getMessage().equals("Object is no longer managed by Realm. Has it been deleted?")) {
                    CustomLog.w(LOG_TAG, String.format(
                            "LocalStorage transaction failed because object is no longer managed by Realm: removeItem(\"%s\",\"%s\")",
                            key,
                            type
                    ));

                    transaction.logModifiedLocalStorageItem(LocalStorageItem.generateId(type, key));
                } else {
                    throw new RealmException(String.format(
                            "LocalStorage transaction failed: removeItem(\"%s\",\"%s\"): %s",
                            key,
                            type,
                            exception.toString()
                    ));
                }
            }
        } finally {
            if (transaction == null) {
                realm.close();
            }
        }
    }

    /**
     * Clears all stored values.
     */
    public void clear() {
        // Deletes all items of every type in one write on the default Realm; there is no
        // transaction variant.
        Realm realm = this.getRealmInstance(null);
        // Checked before beginTransaction, so a write already open on this thread is never
        // cancelled by this method's handler.
        boolean ownWrite = !realm.isInTransaction();
        try {
            realm.beginTransaction();
            RealmResults<LocalStorageItem> dataToRemove = realm.where(LocalStorageItem.class).findAll();
            // Removes the matched objects from the database, not only from the results list.
            dataToRemove.deleteAllFromRealm();
            realm.commitTransaction();
        } catch (Exception exception) {
            CustomLog.exception(LOG_TAG, exception);
            if (ownWrite && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        } finally {
            realm.close();
        }
    }
}
