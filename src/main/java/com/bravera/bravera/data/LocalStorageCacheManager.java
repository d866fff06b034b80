package com.bravera.bravera.data;

import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.JavaScriptInterface;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Tracks LocalStorageItem ids whose copy in the webview's JavaScript cache is out of date. Each
 * flag stores a fresh verification code. An item counts as synced only when acknowledgeUpdate
 * receives that same code, so a reply to an older push cannot clear a newer change.
 */
public class LocalStorageCacheManager {
    private static LocalStorageCacheManager singleton;
    /**
     * Values of these types are never read for the JavaScript cache. A placeholder is sent in
     * their place.
     */
    private static final String[] ignoredTypes = {
            "pendingPodImage",
            "completePodImage",
            "pendingPodImageXml",
            "completePodImageXml"
    };
    private static final Set<String> ignoredTypeSet = new HashSet<>(Arrays.asList(ignoredTypes));

    // Outstanding local storage item ids mapped to their verification codes
    private ConcurrentHashMap<String, String> localStorageItemIds;
    private static String LOG_TAG = "LocalStorageCacheManager";

    public LocalStorageCacheManager() {
        // Constructing a new instance replaces the shared one and drops any ids still outstanding
        // in the previous instance.
        singleton = this;
        localStorageItemIds = new ConcurrentHashMap<>();
    }

    public static synchronized LocalStorageCacheManager getInstance() {
        // Implement an auto-init with the default constructor
        // if the singleton isn't yet set up.
        if (singleton == null) {
            CustomLog.v(LOG_TAG, "LocalStorageCacheManager not found, creating...");
            singleton = new LocalStorageCacheManager();
        }
        return singleton;
    }

    public static void flagItemForUpdate(LocalStorageItem localStorageItem) {
        flagItemForUpdate(localStorageItem.getId());
    }

    public static void flagItemForUpdate(String type, String key) {
        flagItemForUpdate(LocalStorageItem.generateId(type, key));
    }

    /**
     * Flags an item as pending update of the JavaScript LocalStorage cache.
     * A new verification code is stored for the item, which is removed again
     * once the update is acknowledged with that code.
     */
    public static void flagItemForUpdate(String itemId) {
        LocalStorageCacheManager localStorageCacheManager = getInstance();
        // Re-flagging an id overwrites its code, so an acknowledgement carrying the earlier code
        // is rejected.
        localStorageCacheManager.localStorageItemIds.put(itemId, generateVerificationCode());
        attemptUpdate();
    }

    /**
     * Sends every outstanding item to the JavaScript cache in the webview,
     * and acknowledges the items that are not cached there.
     */
    public static void attemptUpdate() {
        BraveRaApplication application = BraveRaApplication.getInstance();

        // If the web package isn't even loaded yet, we can't cache anything.
        if (!application.applicationStateParameterHasValue("WebPackageLoaded", "true")) {
            return;
        }

        LocalStorageCacheManager localStorageCacheManager = getInstance();

        CustomLog.v(LOG_TAG, "Attempting Update, " + LocalStorageCacheManager.numberOfOutstandingItems() + " left");

        if (!inSync()) {
            // The ConcurrentHashMap iterator does not throw when acknowledgements remove entries
            // during the loop.
            Iterator<String> iterator = localStorageCacheManager.localStorageItemIds.keySet().iterator();

            while (iterator.hasNext()) {
                String localStorageItemId = iterator.next();
                CustomLog.v(LOG_TAG, "Attempting Update " + localStorageItemId + ", " + LocalStorageCacheManager.numberOfOutstandingItems() + " left");

                // We should check to see if the verification code is no
                // longer set. If it is null (because it was already
                // validated), this entire process doesn't need to happen.
                String verificationCode = localStorageCacheManager.localStorageItemIds.get(localStorageItemId);
                String quotedVerficationCode = JSONObject.quote(verificationCode);
                // Another thread may have acknowledged and removed the entry between iterating the
                // key and reading its code.
                if (verificationCode == null) {
                    CustomLog.v(LOG_TAG, "Verification code is null for " + localStorageItemId + ", skipping acknowledgement as it must have been removed by some other thread.");
                } else {
                    // JSON quoting escapes the strings for use in JavaScript.
                    String itemType = LocalStorageItem.generateTypeFromId(localStorageItemId);
                    String itemKey = LocalStorageItem.generateKeyFromId(localStorageItemId);
                    String quotedLocalStorageId = JSONObject.quote(localStorageItemId);

                    // The applicationState storage string, tracking points and
                    // deviceHealth entries are not sent to the JS webview cache;
                    // they are acknowledged straight away.
                    if ((itemType.equals("storageString") && itemKey.equals("applicationState")) ||
                            itemType.equals("trackingPoint") ||
                            itemType.equals("deviceHealth")) {
                        // 'Ack' the success
                        acknowledgeUpdate(localStorageItemId, verificationCode);
                    } else {
                        LocalStorage localStorage = new LocalStorage();

                        // whether the item is missing from localstorage
                        boolean localStorageItemRemoved = !localStorage.hasItem(itemKey, itemType, null, true);

                        // The placeholder is non-empty, so items of ignored types that still exist
                        // are always pushed as a set, never as a delete.
                        String localStorageItemValue = "Not available from LocalStorageCache";
                        if (!ignoredTypeSet.contains(itemType)) {
                            localStorageItemValue = localStorage.getItem(itemKey, itemType, null, true);
                        }

                        // STORE or DELETE the item
                        String nativeWrapperReference = "NativeWrapper";
                        // Delete is the default. It is used when the item is gone or its value is
                        // "", because getItem returns "" for missing items.
                        String functionCall = "NativeWrapper._deleteLocalStorageCacheItem(" + quotedLocalStorageId + "," + quotedVerficationCode + ");";

                        if (!localStorageItemRemoved && (localStorageItemValue != null) && !localStorageItemValue.equals("")) {
                            // Item exists on the localstorage so we want to set the JS cache with it
                            functionCall = "NativeWrapper._setLocalStorageCacheItem(" + quotedLocalStorageId + "," + JSONObject.quote(localStorageItemValue) + "," + quotedVerficationCode + ");";
                        }

                        // Only call NativeWrapper if it exists as a
                        // JavaScript object.
                        String alternativeFunctionCalls = "";
                        // The guard makes the call a no-op on a page where NativeWrapper is not
                        // defined.
                        String javascriptToEvaluate = "if(typeof " + nativeWrapperReference + "==='object'){" + functionCall + alternativeFunctionCalls + "}";
                        XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();
                        // With no activity or interface, nothing is sent and the item stays
                        // flagged for the next attempt.
                        if (xWalkViewActivity != null) {
                            JavaScriptInterface javaScriptInterface = xWalkViewActivity.getJavaScriptInterface();
                            if (javaScriptInterface != null) {
                                javaScriptInterface.callJSInWebview(javascriptToEvaluate, false);
                            }

                        }
                    }
                }
            }
        }
        // Items leave the map only when the page acknowledges them, which can happen after this
        // method returns.
        CustomLog.v(LOG_TAG, "waiting for acknowledged response");
    }


    /**
     * Flags every item in the database for update.
     */
    public static void flagAllItemsForUpdate() {
        LocalStorageCacheManager localStorageCacheManager = getInstance();

        // Load the entire database.
        Realm realm = Realm.getDefaultInstance();

        RealmResults<LocalStorageItem> localStorageItemRealmResults = realm.where(LocalStorageItem.class).findAll();

        // Unlike flagItemForUpdate, this does not call attemptUpdate. The items wait for the next
        // attempt.
        if (localStorageItemRealmResults.size() > 0) {
            CustomLog.v(LOG_TAG, "Found " + localStorageItemRealmResults.size() + " item(s) in database. Flagging for updates...");

            // Flag the items in memory for acknowledgement.
            LocalStorageItem[] localStorageItems = localStorageItemRealmResults.toArray(new LocalStorageItem[localStorageItemRealmResults.size()]);
            for (LocalStorageItem localStorageItem : localStorageItems) {
                localStorageCacheManager.localStorageItemIds.put(localStorageItem.getId(), generateVerificationCode());
            }

        } else {
            CustomLog.v(LOG_TAG, "No entries in database. Nothing to flag.");
        }

        realm.close();
    }

    /**
     * Removes an outstanding item when its update is overridden by a new
     * incoming operation.
     */
    public static void overrideUpdate(String localStorageItemId) {
        LocalStorageCacheManager localStorageCacheManager = getInstance();

        // Defer to the most recent operation for this item.
        if (localStorageCacheManager.localStorageItemIds.containsKey(localStorageItemId)) {
            CustomLog.v(LOG_TAG, "Overriding update: " + localStorageItemId + ", " + LocalStorageCacheManager.numberOfOutstandingItems() + " left");
            // Only the pending code is dropped. A later acknowledgement for this id is logged and
            // returns false.
            localStorageCacheManager.localStorageItemIds.remove(localStorageItemId);
        }
    }

    public static boolean acknowledgeUpdate(String localStorageItemId, String verificationCode) {
        LocalStorageCacheManager localStorageCacheManager = getInstance();

        // The item is cleared only if the code matches the one most recently stored for that id,
        // compared and removed in one step so that a newer code stored meanwhile stays.
        if (localStorageCacheManager.localStorageItemIds.remove(localStorageItemId, verificationCode)) {
            CustomLog.v(LOG_TAG, "Acknowledged update: " + localStorageItemId + ", " + LocalStorageCacheManager.numberOfOutstandingItems() + " left");
            return true;
        } else {
            // A missing entry means the id was already acknowledged or overridden. Any other
            // mismatch is a reply to an older push.
            if (localStorageCacheManager.localStorageItemIds.get(localStorageItemId) == null) {
                CustomLog.i(LOG_TAG, "Acknowledged update for item that has already been updated: " + localStorageItemId + " = " + verificationCode);
            } else {
                CustomLog.w(LOG_TAG, "Did not acknowledge response: " + localStorageItemId + " = " + verificationCode + " != " + localStorageCacheManager.localStorageItemIds.get(localStorageItemId));
            }
            return false;
        }
    }

    public static boolean inSync() {
        return LocalStorageCacheManager.getInstance().localStorageItemIds.size() == 0;
    }

    public static int numberOfOutstandingItems() {
        return LocalStorageCacheManager.getInstance().localStorageItemIds.size();
    }

    private static String generateVerificationCode() {
        // A millisecond timestamp joined to a UUID, so each flag of the same item gets a different
        // code.
        return System.currentTimeMillis() + "-" + Utilities.getUUID();
    }
}
