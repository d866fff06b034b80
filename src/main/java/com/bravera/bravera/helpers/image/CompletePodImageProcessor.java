package com.bravera.bravera.helpers.image;

import com.bravera.bravera.data.LocalStorageItem;
import com.bravera.bravera.data.LocalStorageTransaction;
import com.bravera.bravera.data.model.PodData;
import com.bravera.bravera.data.model.ProcessedPodImage;
import com.bravera.bravera.exception.UnexpectedValueException;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.logging.ErrorReporter;

import io.realm.Realm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Moves a pod's pendingPodImage entries into the completePodImage queue once the pod id is known,
 * then deletes the pod data item. The fields are overwritten on each call, so an instance handles
 * one call at a time.
 */
public class CompletePodImageProcessor {

    private static final String LOG_TAG = "CompletePodImageProcessor";

    private LocalStorageTransaction transaction;
    private Set<String> convertedPhotoIds;

    public CompletePodImageProcessor() {}


    /**
     * Converts all pending pod images of the given pod data to complete pod images.
     *
     * @param podData
     * @param transaction
     * @throws UnexpectedValueException
     * @throws JSONException
     */
    public void updatePendingPodImages(PodData podData, LocalStorageTransaction transaction) throws UnexpectedValueException, JSONException {
        // Fails before any storage write if the pod id is missing.
        if (podData.getPodId() == null) {
            throw new UnexpectedValueException("Expected pod id to be set at this stage");
        }

        this.transaction = transaction;

        // Reset on each call so the count check in afterUpdateComplete covers only this run.
        this.convertedPhotoIds = new HashSet<>();

        // there could be multiple pending images, these need to be updated separately with the pod id set
        for (String pendingPodImageKey: podData.getPendingPodImageKeys()) {
            updatePendingToComplete(pendingPodImageKey, podData.getPodId());
        }

        // Tidy-up runs even when some pending images were skipped as not found.
        afterUpdateComplete(podData);
    }


    /**
     * Carries out tidy up and verification after successful image upload and
     * insertion into 'complete' queue.
     * 
     * @param podData
     */
    private void afterUpdateComplete(PodData podData) {
        if (this.convertedPhotoIds.size() > 0) {
            CustomLog.d(LOG_TAG, String.format(
                    "Photo ids converted from pending to complete: %s",
                    Arrays.toString(convertedPhotoIds.toArray())));
        }

        // A count mismatch, e.g. 3 pending keys but 2 converted ids, is reported in the
        // background. It does not stop the pod data deletion below.
        if (convertedPhotoIds.size() != podData.getPendingPodImageKeys().size()) {
            Set<String> pendingKeyClone = new HashSet<>(podData.getPendingPodImageKeys());
            pendingKeyClone.removeAll(convertedPhotoIds);

            CustomLog.w(LOG_TAG, String.format("pendingPodImages not converted: %s", Arrays.toString(pendingKeyClone.toArray())));

            new ErrorReporter.Builder("Failed converting pendingPodImage to completePodImage")
                    .includeDatabase(true).reportInBackground(true).build().send();
        }

        // Remove the original pod data stored
        CustomLog.d(LOG_TAG, "Deleting pod data now we've updated all known images: " + podData.getLocalStorageItem().getKey());

        // The pod data is deleted whether or not every image was converted.
        Utilities.removeLocalStorageItem(podData.getLocalStorageItem(), transaction);
    }


    /**
     * Within certain failure modes, we may not be able to find a podImage that we expect to see.
     * In these cases the image is skipped.
     *
     * @param pendingImageKey
     * @param podId
     * @throws JSONException
     */
    private void updatePendingToComplete(String pendingImageKey, String podId) throws JSONException {
        ProcessedPodImage pendingPodImage = fetchPendingPodImage(pendingImageKey);

        // NOT_FOUND is compared by identity, so fetchPendingPodImage must return that exact
        // sentinel rather than null.
        if (pendingPodImage == ProcessedPodImage.NOT_FOUND) {
            CustomLog.w(LOG_TAG, String.format("Could not find pendingPodImage with key %s - skipping...", pendingImageKey));
            return;
        }

        // The pod id must be set before serialising so that the complete entry carries it.
        pendingPodImage.setPodId(podId);

        String value = pendingPodImage.toJson().toString();

        Utilities.insertGenericKeyDataStringByType("completePodImage", value, transaction, true);

        // If serialising above throws, the exception propagates before this point. This pending
        // entry stays in storage and the tidy-up is skipped.
        this.convertedPhotoIds.add(pendingPodImage.getPhotoId());

        // Remove the localStorage entry
        Utilities.removeLocalStorageItem(pendingPodImage.getLocalStorageItem(), this.transaction);
    }


    /**
     * Return a ProcessedPodImage from local storage to the caller.
     * Otherwise return ProcessedPodImage.NOT_FOUND
     *
     * @param pendingImageItemKey
     * @return
     * @throws JSONException
     */
    private ProcessedPodImage fetchPendingPodImage(String pendingImageItemKey) throws JSONException {
        // Both key and type must match. An item with this key but a different type is treated as
        // not found.
        LocalStorageItem pendingPodImage = getRealm()
                .where(LocalStorageItem.class)
                .equalTo("key", pendingImageItemKey)
                .equalTo("type", "pendingPodImage")
                .findFirst();

        if (pendingPodImage != null) {
            return ProcessedPodImage.fromLocalStorageItem(pendingPodImage);
        }

        return ProcessedPodImage.NOT_FOUND;
    }

    private Realm getRealm() {
        return transaction.getRealmInstance();
    }
}
