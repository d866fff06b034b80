package com.bravera.bravera.helpers.network;

import com.bravera.bravera.data.LocalStorageItem;
import com.bravera.bravera.data.model.ProcessedPodImage;
import com.bravera.bravera.exception.EmptyFileException;
import com.bravera.bravera.exception.FileNotDeletedException;
import com.bravera.bravera.exception.JSONRequestException;
import com.bravera.bravera.exception.JSONResponseException;
import com.bravera.bravera.exception.ResponseException;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.logging.ErrorReporter;
import com.bravera.bravera.helpers.network.request.AutoPostFilesRequest;
import com.bravera.bravera.helpers.network.response.AutoPostFilesResponse;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.FileNotFoundException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * This class is responsible for handling the completePodImages stored in the local database.
 * It knows how to fetch all the pod images, how to post them and how to remove them once the server has confirmed receipt. It'll also order the pod images
 * such that the last image for a pod is always uploaded last.
 */
class PodImagePoster
{
    private static final String LOG_TAG = "PodImagePoster";
    /**
     * With MAX_RETRIES at 5, one image can wait up to 5 × 5 = 25 seconds, because the sleep also
     * runs after the final failed attempt.
     */
    private static final int RETRY_SLEEP_SECONDS = 5;

    /**
     * The maximum number of attempts when we try to upload a pod image.
     */
    private static final int MAX_RETRIES = 5;

    private int successes = 0;
    private int failures = 0;

    private Realm realm;

    /**
     * The method that starts the pod image uploading process.
     */
    void postAllImages()
    {
        //the realm instance is kept in a field so that the helper methods can reach it; it is closed once posting is done
        realm = Realm.getDefaultInstance();
        try
        {
            // This is set only when a pod id maps to a null deque, and it stops the loop for all
            // remaining pods.
            boolean finish = false;
            Map<String, Deque<ProcessedPodImage>> podImagesMap = getPodImagesMap();
            for (String podId : podImagesMap.keySet())
            {
                Deque<ProcessedPodImage> podImages = podImagesMap.get(podId);

                if (podImages == null)
                {
                    finish = true;
                }
                else
                {
                    // A failure inside one pod stops only that pod's images; the other pods are
                    // still attempted.
                    postPodImagesForPod(podImages);
                }

                if (finish)
                {
                    break;
                }
            }
        }
        finally
        {
            realm.close();
        }
    }

    /**
     * Posts the pod images of a single pod in order, stopping at the first one that fails.
     *
     * @param podImagesFifo The deque that contains all the podImages for a pod
     */
    private void postPodImagesForPod(Deque<ProcessedPodImage> podImagesFifo)
    {
        //This for loop works as a FIFO queue where the last element will always be the one that has isLastUploadForPod set to true
        for (ProcessedPodImage podImage : podImagesFifo)
        {
            CustomLog.d(LOG_TAG, String.format("Starting to post pod image: %s", podImage.getPhotoId()));
            AutoPostFilesResponse response = postPodImage(podImage);
            CustomLog.d(LOG_TAG, String.format("Finished attempt to post pod image: %s", podImage.getPhotoId()));

            // Stopping at the first failure keeps the isLastUploadForPod image from being sent
            // before the earlier images of its pod have succeeded.
            if (response == null || !response.didPodImageUploadSucceed(podImage))
            {
                //return afterwards so that we keep them in the database and continue from where we left off later.
                onRequestFailure(podImage);
                return;
            }
            else
            {
                //delete all the remaining files and metadata since the upload succeeded
                onRequestSuccess(podImage);
            }
        }
    }

    /**
     * Assembles the request and sends it to the server, handles retries and error reports as well.
     *
     * @param podImage The podImage object for which the request will get assembled and sent.
     * @return Will return the response object if a request could be posted and a response parsed, and null otherwise.
     */
    private AutoPostFilesResponse postPodImage(ProcessedPodImage podImage)
    {
        CustomLog.d(LOG_TAG, String.format("Posting podImage Id: %s", podImage.getPhotoId()));

        // This counts attempts from 1, so the loop makes at most MAX_RETRIES attempts in total.
        int retries = 1;
        AutoPostFilesRequest autoPostFilesRequest = new AutoPostFilesRequest();
        boolean postNullPodImage = false;

        while (retries <= MAX_RETRIES)
        {
            try
            {
                return autoPostFilesRequest.postPodImage(podImage);
            }
            catch (JSONResponseException | ResponseException e)
            {
                CustomLog.w(LOG_TAG, "Response Exception was thrown");
                CustomLog.exception(LOG_TAG, e);
                // Response errors are not retried; a null return leaves the image stored, so it is
                // tried again on a later run.
                return null;
            }
            catch (JSONRequestException e)
            {
                // Only request-building errors fall through to the sleep and another attempt.
                CustomLog.w(LOG_TAG, "JSONRequestException on attempt " + retries);
                CustomLog.exception(LOG_TAG, e);
            }
            catch (FileNotFoundException | EmptyFileException e)
            {
                CustomLog.w(LOG_TAG, "File Exception on attempt " + retries);
                CustomLog.exception(LOG_TAG, e);
                // The flag is never reset, so one file error on any attempt leads to the null pod
                // image post after the loop.
                postNullPodImage = true;
            }

            retrySleep();
            retries++;
        }

        if (postNullPodImage)
        {
            CustomLog.e(LOG_TAG, "Failed to create valid file, posting nullPodImage");
            reportError("Failed to find valid file when generating podImage Request", false);
            try
            {
                // The caller checks this response like a normal upload, so a confirmed null image
                // counts as a success and gets cleaned up.
                return autoPostFilesRequest.postNullPodImage(podImage);
            }
            catch (ResponseException | JSONResponseException e)
            {
                CustomLog.w(LOG_TAG, "Response Exception was thrown");
                CustomLog.exception(LOG_TAG, e);
                return null;
            }
            catch (JSONRequestException e)
            {
                CustomLog.e(LOG_TAG, "JSONRequestException on postNullPodImage attempt");
                CustomLog.exception(LOG_TAG, e);
                reportError("Failed to post NullPodImage", false);
            }
        }

        // This is reached when every attempt failed to build a request. The entry is deleted, but
        // null is still returned, so the caller also counts a failure and stops this pod.
        CustomLog.e(LOG_TAG, "Failed to create metadata, removing entry so the podImage won't get posted again");
        if (podImage.isLastUploadForPod())
        {
            CustomLog.d(LOG_TAG, "Failed to create metadata for pod image with pod Id: " + podImage.getPodId());
            reportError("Failed to generate podImage JSON Request for last upload", false);

        }
        else
        {
            reportError("Failed to generate podImage JSON Request", false);
        }

        removeCompletePodImage(podImage);

        return null;
    }

    /**
     * Will remove all the metadata, sd card file and photoThumbnail if the pod image is deemed successfully uploaded.
     *
     * @param podImage The pod image object that will be used to access all the data that needs to be removed.
     */
    private void onRequestSuccess(ProcessedPodImage podImage)
    {
        CustomLog.d(LOG_TAG, String.format("Received success response from server, cleaning up pod image data - photo id %s", podImage.getPhotoId()));
        // This is counted before cleanup. A file that cannot be deleted is only reported and does
        // not undo the success.
        successes++;
        removeCompletePodImage(podImage);

    }

    /**
     * Will be called when a pod image upload did not succeed. The data is kept so that the pod image gets posted again later.
     *
     * @param podImage The pod image object that was not successfully posted.
     */
    private void onRequestFailure(ProcessedPodImage podImage)
    {
        CustomLog.w(LOG_TAG, String.format("Request did not succeed, not cleaning up data - podImage Id: %s", podImage.getPhotoId()));
        failures++;
    }

    /**
     * Parses all the completePodImages from the Realm database and returns a map of deques, keyed by pod id, that contain processed completePodImages.
     *
     * @return The map with all the completePodImages grouped by pod id.
     */
    private Map<String, Deque<ProcessedPodImage>> getPodImagesMap()
    {
        Map<String, Deque<ProcessedPodImage>> podImagesMap = new HashMap<>();
        ProcessedPodImage podImage;
        RealmResults<LocalStorageItem> completePodImageItems = getCompletePodImages();

        String podId;
        Deque<ProcessedPodImage> podImageDeque;
        int errorCount = 0;
        for (LocalStorageItem item : completePodImageItems)
        {
            try
            {
                // Entries that fail to parse are skipped but not deleted, so they are parsed
                // again, and reported again, on every run.
                podImage = ProcessedPodImage.fromLocalStorageItem(item);
                podId = podImage.getPodId();
                podImageDeque = podImagesMap.get(podId);
                if (podImageDeque == null)
                {
                    podImageDeque = new ArrayDeque<>();
                }
                insertPodImageInDeque(podImage, podImageDeque);
                podImagesMap.put(podId, podImageDeque);
            }
            catch (JSONException e)
            {
                errorCount++;
                CustomLog.e(LOG_TAG, String.format("Failed to parse completePodImage, skipping image. LocalStorageItem value: %s", item.getValue()));
                CustomLog.exception(LOG_TAG, e);
            }
        }

        if (errorCount > 0)
        {
            // Only one report is sent per run, however many entries failed (for example, 3 bad
            // entries still give 1 report).
            reportError("Failed to parse completePodImage from LocalStorageItem", true);
        }

        return podImagesMap;
    }

    /**
     * Inserts the given pod image in the deque depending on whether or not the isLastUploadForPod flag has been set.
     * If it has been set the pod image will be inserted last in the deque, otherwise it will be inserted first.
     *
     * @param podImage The podImage that's been parsed from a LocalStorageItem.
     * @param deque    The deque into which we are inserting podImages.
     */
    private void insertPodImageInDeque(ProcessedPodImage podImage, Deque<ProcessedPodImage> deque)
    {
        // Non-last images go to the head and last images to the tail. For a pod read in the order
        // A, L(last), B, the deque becomes B, A, L.
        if (podImage.isLastUploadForPod())
        {
            deque.addLast(podImage);
            CustomLog.i(LOG_TAG, String.format("isLastUploadForPod set - podId: %s, photoId: %s", podImage.getPodId(), podImage.getPhotoId()));
        }
        else
        {
            deque.addFirst(podImage);
        }
    }

    /**
     * @return Returns a RealmResults object of type LocalStorageItem, logs a message if there are no results.
     */
    private RealmResults<LocalStorageItem> getCompletePodImages()
    {
        // This uses the realm field, so it must only be called while postAllImages holds the
        // instance open.
        RealmResults<LocalStorageItem> podImages = getRealm().where(LocalStorageItem.class).equalTo("type", "completePodImage").findAll();

        if (podImages.size() == 0)
        {
            CustomLog.d(LOG_TAG, "No completePodImages found");
        }

        return podImages;
    }

    /**
     * Will remove the entries in the database and sd card that correspond to the given podImage.
     *
     * @param podImage The podImage object that will be used to access all the data that needs to be removed.
     */
    private void removeCompletePodImage(ProcessedPodImage podImage)
    {
        // The database records are removed before the file. If the file delete then fails, the
        // records are already gone, and the image will not be picked up again.
        Utilities.removeLocalStorageItem(podImage.getLocalStorageItem());
        Utilities.removeLocalStorageItem(podImage.getPhotoId(), "photoThumbnails");
        CustomLog.i(LOG_TAG, "Removed completedPodImage and photoThumbnail");

        //if at any point we fail to delete the file, report an error
        try
        {
            // A false result from File.delete is turned into an exception, so it is logged and
            // reported the same way as a missing file.
            if (!podImage.getImageFile().delete())
            {
                throw new FileNotDeletedException("PodImage file could not be deleted");
            }

            CustomLog.i(LOG_TAG, "Removed image file on sd card");
        }
        catch (FileNotFoundException | FileNotDeletedException e)
        {
            CustomLog.e(LOG_TAG, String.format("Failed to remove image file on sd card with podId: %s", podImage.getPodId()));
            CustomLog.e(LOG_TAG, "Failed to remove image file on sd card");
            CustomLog.exception(LOG_TAG, e);
            reportError("Failed to remove image file on sd card", true);
        }
    }

    /**
     * A makeshift retry delay
     */
    private void retrySleep()
    {
        try
        {
            TimeUnit.SECONDS.sleep(RETRY_SLEEP_SECONDS);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored so that the thread's owner still sees the cancellation.
            CustomLog.exception(LOG_TAG, e);
            Thread.currentThread().interrupt();
        }
    }

    private Realm getRealm()
    {
        return realm;
    }

    private void reportError(String message, boolean includeDatabase)
    {
        new ErrorReporter.Builder(message).includeDatabase(includeDatabase).reportInBackground(true).build().send();
    }

    int getSuccesses()
    {
        return this.successes;
    }

    int getFailures()
    {
        return this.failures;
    }
}
