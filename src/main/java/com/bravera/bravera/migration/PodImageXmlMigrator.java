package com.bravera.bravera.migration;

import com.bravera.bravera.data.LocalStorageItem;
import com.bravera.bravera.data.LocalStorageTransaction;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.logging.ErrorReporter;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Migrates pod images to be XML encoded
 *
 */
public class PodImageXmlMigrator {

	/**
	 * Log tag
	 */
	private static final String LOG_TAG = "PodImageXmlMigrator";

	/**
	 * The current local storage transaction
	 */
	private LocalStorageTransaction transaction;

	/**
	 * Performs the migration operation
	 */
	public void migrate() {

		transaction = new LocalStorageTransaction();

		try {

			transaction.begin();

			migratePendingPodImages();
			migrateCompletePodImages();

			transaction.commit();

		} catch (Exception e) {
			CustomLog.exception(
					LOG_TAG,
					e);

			new ErrorReporter.Builder("Error migrating existing xml type pod images")
							 .includeDatabase(true)
							 .reportInBackground(true)
							 .build()
							 .send();

			transaction.rollback();

		} finally {
			transaction.close();
		}
	}

	/**
	 * Migrates pending pod images
	 */
	private void migratePendingPodImages() {

		Map<String, String> keys = new HashMap<>();

		RealmResults<LocalStorageItem> pendingPodImages = getRealm()
				.where(LocalStorageItem.class)
				.equalTo(
						"type",
						"pendingPodImage")
				.findAll();

		for (LocalStorageItem pendingPodImage : pendingPodImages) {

			if (isLegacyJson(pendingPodImage.getValue())) {

				LocalStorageItem xmlPendingPodImage = copyLocalStorageItem(pendingPodImage);
				keys.put(
						pendingPodImage.getKey(),
						xmlPendingPodImage.getKey());

				Utilities.setLocalStorageItem(xmlPendingPodImage, transaction);
				Utilities.removeLocalStorageItem(pendingPodImage, transaction);
			}
		}

		if (keys.size() > 0) {

			for (String key : keys.keySet()) {
				String newKey = keys.get(key);

				CustomLog.i(
						LOG_TAG,
						String.format(
								"PendingPodImage migrated to XML - Old Key: %s --> New Key: %s",
								key,
								newKey));
			}

		}

	}

	/**
	 * Copies a pod image local storage item
	 *
	 * @param localStorageItem Local storage item to copy
	 * @return Copied local storage item
	 */
	private LocalStorageItem copyLocalStorageItem(LocalStorageItem localStorageItem) {

		LocalStorageItem copiedLocalStorageItem = new LocalStorageItem();
		copiedLocalStorageItem.setKey(Utilities.getUUID());
		copiedLocalStorageItem.setType(localStorageItem.getType() + "Xml");
		copiedLocalStorageItem.setValue(localStorageItem.getValue());

		return copiedLocalStorageItem;
	}

	/**
	 * Migrates complete pod images
	 */
	private void migrateCompletePodImages() {

		Map<String, String> keys = new HashMap<>();

		RealmResults<LocalStorageItem> completePodImages = getRealm()
				.where(LocalStorageItem.class)
				.equalTo(
						"type",
						"completePodImage")
				.findAll();

		for (LocalStorageItem completePodImage : completePodImages) {

			if (isLegacyJson(completePodImage.getValue())) {

				LocalStorageItem xmlCompletePodImage = copyLocalStorageItem(completePodImage);
				keys.put(
						completePodImage.getKey(),
						xmlCompletePodImage.getKey());

				Utilities.setLocalStorageItem(xmlCompletePodImage, transaction);
				Utilities.removeLocalStorageItem(completePodImage, transaction);
			}
		}

		if (keys.size() > 0) {

			for (String key : keys.keySet()) {
				String newKey = keys.get(key);

				CustomLog.i(
						LOG_TAG,
						String.format(
								"CompletePodImage migrated to XML - Old Key: %s --> New Key: %s",
								key,
								newKey));
			}

		}

	}

	/**
	 * Determines if the given string is a legacy JSON string
	 *
	 * @param str String to check
	 *
	 * @return Boolean indicating if the value is a legacy JSON string or not
	 */
	private boolean isLegacyJson(String str) {
		try {
			JSONObject jsonObject = new JSONObject(str);

			return jsonObject.has("data");

		} catch (JSONException e) {
			CustomLog.exception(
					LOG_TAG,
					e);

			//values that can't be parsed as JSON are treated as legacy and migrated
			return true;
		}
	}

	/**
	 * Returns an instance of the realm currently in use
	 *
	 * @return The realm instance
	 */
	private Realm getRealm() {

		return transaction.getRealmInstance();
	}
}
