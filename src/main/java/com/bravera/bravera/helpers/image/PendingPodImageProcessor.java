/*
 * Filters pod images through PodImageValidator, turns each surviving image into a
 * ProcessedPodImage, and stores its JSON as a "pendingPodImage" entry in the transaction given at
 * construction. The set of inserted keys is returned.
 */
package com.bravera.bravera.helpers.image;

import com.bravera.bravera.data.LocalStorageTransaction;
import com.bravera.bravera.data.model.PodImage;
import com.bravera.bravera.data.model.PodImages;
import com.bravera.bravera.data.model.ProcessedPodImage;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PendingPodImageProcessor {

    private static final String LOG_TAG = "PendingPodImageProcessor";

    private LocalStorageTransaction transaction;

    public PendingPodImageProcessor(LocalStorageTransaction transaction) {
        this.transaction = transaction;
    }


    /**
     * Taking in pod images, filters out invalid ones, converts the rest into
     * pendingPodImages and then inserts them into localStorage
     *
     * @param podImages
     * @return keys of the inserted pendingPodImages
     */
    public Set<String> processAsPending(PodImages podImages) {
        // filter returns null input unchanged, so podImages must be non-null; the next use of the
        // result dereferences it.
        PodImages validImages = new PodImageValidator().filter(podImages);
        Set<String> pendingInsertedKeys = new HashSet<>();

        Iterator<PodImage> iterator = validImages.getAllPodImages().iterator();

        while (iterator.hasNext()) {
            ProcessedPodImage processedPodImage = ProcessedPodImage.fromPodImage(
                    iterator.next()
            );

            // hasNext is checked after next(), so only the final image is flagged. For example,
            // with three images only the third is flagged; with none, nothing is inserted and an
            // empty set is returned.
            if (!iterator.hasNext()) {
                processedPodImage.setIsLastUploadForPod(true);
            }

            String pendingQueueKey = Utilities.insertGenericKeyDataStringByType(
                    "pendingPodImage",
                    processedPodImage.toJson().toString(),
                    this.transaction, true
            );

            // A Set is used, so repeated keys would appear only once.
            pendingInsertedKeys.add(pendingQueueKey);
        }

        CustomLog.i(LOG_TAG, String.format(
                "pendingPodImages inserted to LocalStorage: %s",
                Arrays.toString(pendingInsertedKeys.toArray())
        ));

        return pendingInsertedKeys;
    }
}
