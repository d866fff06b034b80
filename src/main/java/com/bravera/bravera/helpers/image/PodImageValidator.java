/*
 * Removes pod images whose "<podPhotosPath><photoId>.jpg" file is missing, empty or cannot be
 * opened. If anything was removed, it sends a background error report that includes the database.
 * Ids are iterated from the input, while removals are applied to the object returned by
 * PodImages.copyFrom.
 */
package com.bravera.bravera.helpers.image;

import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.data.model.PodImages;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.logging.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class PodImageValidator {

    private static final String LOG_TAG = "PodImageValidator";


    /**
     * Returns the pod images whose files exist, reporting an error if any were removed
     *
     * @param podImages
     * @return
     */
    public PodImages filter(PodImages podImages) {
        // Null or empty input is returned as it is, with no file checks and no report.
        if (podImages == null) {
            return podImages;
        }

        if (podImages.count() == 0) {
            return podImages;
        }

        PodImages validPodImages = removeInvalidImages(podImages);

        // Example: if the input has 4 photo ids and 3 survive, the counts differ and the report is
        // sent.
        if (validPodImages.getAllPhotoIds().size() != podImages.getAllPhotoIds().size()) {
            new ErrorReporter.Builder("Invalid PodImages found")
                    .includeDatabase(true).reportInBackground(true).build().send();
        }

        return validPodImages;
    }


    /**
     * Take a Pod Data item and remove any podImages that are invalid (cannot be found on file)
     *
     * @param podImages
     * @return
     */
    private PodImages removeInvalidImages(PodImages podImages) {
        PodImages validPodImages = PodImages.copyFrom(podImages);
        Set<String> photoIds = podImages.getAllPhotoIds();

        for (String currentPhotoId: photoIds) {
            CustomLog.d(LOG_TAG, "Iterating through POD images found for this jobId, checking existence of photoId: " + currentPhotoId);

            if (!doesImageExistInFilePath(currentPhotoId)) {
                // Remove the current photo from being processed if we can't find its image
                if (validPodImages.removePodImage(currentPhotoId)) {
                    // removePodImage returned true, so the image was dropped. Otherwise the id was
                    // not present in the copy, and the warning below is logged.
                    continue;
                }

                String warningMessage = String.format(
                        "Could not find key in podImages, skipping - photoId: %s", currentPhotoId
                );

                CustomLog.w(LOG_TAG, warningMessage);
            }
        }

        return validPodImages;
    }


    /**
     * @param photoId
     * @return whether a non-empty, readable image file exists for the photo
     */
    private boolean doesImageExistInFilePath(String photoId) {
        String podPhotosPath = Utilities.getStorageString("podPhotosPath");
        // The path is built by plain concatenation, so podPhotosPath must end with a separator.
        // For example, "/x/photos/" + "abc" gives "/x/photos/abc.jpg".
        String podFilePath = podPhotosPath + photoId + ".jpg";

        CustomLog.i(LOG_TAG, "podImageFilepath = " + podFilePath);

        File file = new File(podFilePath);

        // File.length() returns 0 for a file that does not exist, so both missing and empty files
        // take the else branch.
        if (file.length() > 0) {
            FileInputStream inputStream = null;

            try {
                // Opening the file only tests that it can be read. The finally block closes the
                // stream even on the true return.
                inputStream = FileUtils.openInputStream(file);
                return true;
            } catch (IOException e) {
                CustomLog.w(LOG_TAG, "Failed to open inputStream to POD image.");
                CustomLog.exception(LOG_TAG, e);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        } else {
            File filesDir = BraveRaApplication.getInstance().getFilesDir();

            CustomLog.d(LOG_TAG, "getFilesDir() = " + filesDir);
            // Both missing and empty files reach here, though the message says "empty".
            CustomLog.e(LOG_TAG, "PodImage file was found to be empty");
        }

        return false;
    }
}
