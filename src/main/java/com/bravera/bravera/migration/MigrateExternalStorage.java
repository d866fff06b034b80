package com.bravera.bravera.migration;

import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.helpers.CustomLog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.acra.ACRA;
import org.apache.commons.io.FileUtils;

/**
 * Migrates any files in external storage to internal storage
 *
 */
public class MigrateExternalStorage {

	/**
	 * Log tag
	 */
	public static final String LOG_TAG = "MigrateExternalStorage";

	/**
	 * Checks external storage to see if any files need to be migrated, then migrates them
	 */
	public void migrate() {

		//migrating
		CustomLog.i(LOG_TAG, "Attempting to copy files from external storage to internal storage");

		//init vars
		String externalPhotosPath = BraveRaApplication.getInstance().getExternalFilesDir(null) + "/BraveRa/Photos";
		String internalPhotosPath = BraveRaApplication.getInstance().getFilesDir().getAbsolutePath() + "/App/Photos";

		//copy files
		try {

			//open external storage path
			File externalStorage = new File(externalPhotosPath);

			//if there is nothing in external storage, exit
			if (externalStorage.list() == null || externalStorage.list().length == 0) {

				//migrating
				CustomLog.i(LOG_TAG, "No content was found in external storage, aborting migration");

				//return
				return;
			}

			//copy files
			FileUtils.copyDirectory(externalStorage, new File(internalPhotosPath));

			//log
			CustomLog.i(LOG_TAG, "Files copied: " + Arrays.toString(externalStorage.list()));

			//clear external storage
			FileUtils.cleanDirectory(externalStorage);

			//migrating
			CustomLog.i(LOG_TAG, "Migration completed, external storage has been cleared");

		} catch (IOException e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
	}
}
