package com.bravera.bravera.helpers.network;

import com.bravera.bravera.data.LocalStorageItem;
import com.bravera.bravera.data.LocalStorageTransaction;
import com.bravera.bravera.data.model.PodData;
import com.bravera.bravera.exception.UnexpectedValueException;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.image.CompletePodImageProcessor;
import com.bravera.bravera.helpers.image.CompletePodImageProcessorXml;
import com.bravera.bravera.helpers.logging.ErrorReporter;
import com.bravera.bravera.helpers.network.request.AutoPostPodsRequest;
import com.bravera.bravera.helpers.network.response.AutoPostPodsResponse;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is responsible for parsing all the current podData objects, posting them to the server and handling the server response.
 */
public class PodPoster
{
    private static final String LOG_TAG = "PodPoster";

    private LocalStorageTransaction transaction;
    private final AutoPostPodsRequest autoPostPodsRequest = new AutoPostPodsRequest();
    private final CompletePodImageProcessorXml xmlProcessor = new CompletePodImageProcessorXml();
    private final CompletePodImageProcessor processor = new CompletePodImageProcessor();

    private int successes = 0;
    private int failures = 0;

    public int getSuccesses()
    {
        return this.successes;
    }

    public int getFailures()
    {
        return this.failures;
    }

    /**
     * Will post all pending pod data to the server and manage the servers responses.
     */
    public void postAllPods()
    {
        // The realm used by fetchPodData comes from this transaction, so the transaction must be
        // created before fetching.
        transaction = new LocalStorageTransaction();

        try
        {
            List<PodData> podDataList = fetchPodData();
            AutoPostPodsResponse response;
            for (PodData podData : podDataList)
            {
                // Pods are posted one at a time. An invalid response only counts a failure and
                // moves on to the next pod.
                response = autoPostPodsRequest.post(podData);

                if (response.isResponseDataValid())
                {
                    onRequestSuccess(response, podData);
                }
                else
                {
                    onRequestFailure(podData);
                }
            }
        }
        finally
        {
            transaction.close();
        }
    }

    /**
     * Will be called when we receive a valid response from the server; the pending pod images are updated to the pod id we received,
     * and the changes are rolled back if that fails.
     *
     * @param response The response from the server.
     * @param podData  The pod data that was just successfully posted.
     */
    private void onRequestSuccess(AutoPostPodsResponse response, PodData podData)
    {
        // Beginning before any change lets a rollback undo a partial update of the pending images.
        transaction.begin();
        try
        {
            CustomLog.i(LOG_TAG, String.format("Response was successful, updating pendingPodImages to the pod id we received: %s", response.getPodId()));
            // This is counted before the update. If the update rolls back, the success still
            // counts and no failure is added.
            successes++;
            // The server's pod id is set on podData before it is passed to either processor.
            podData.setPodId(response.getPodId());

            if (podData.isLegacy())
            {
                xmlProcessor.updatePendingPodImages(podData, transaction);
            }
            else
            {
                processor.updatePendingPodImages(podData, transaction);
            }
            transaction.commit();
        }
        catch (IOException | XmlPullParserException | UnexpectedValueException | JSONException e)
        {
            CustomLog.e(LOG_TAG, "An error occurred when updating pendingPodImages, rolling back..");
            CustomLog.exception(LOG_TAG, e);
            // The pod itself was already accepted by the server; only the image updates are undone
            // here.
            transaction.rollback();
            new ErrorReporter.Builder("Unable to update pendingPodImages to completePodImages").includeDatabase(true).reportInBackground(true).build().send();
        }
    }

    /**
     * Will be called when we receive a response that is not valid.
     * We keep the pod data so that we can post it again later on.
     *
     * @param podData The podData that did not successfully upload.
     */
    private void onRequestFailure(PodData podData)
    {
        CustomLog.w(LOG_TAG, String.format("Request failed for podId %s", podData.getPodId()));
        failures++;
    }

    /**
     * @return Will parse and return all the pod data from stored localStorageItems in Realm. Pod data is identified via their type: 'podData'
     */
    private List<PodData> fetchPodData()
    {
        RealmResults<LocalStorageItem> dataRows = getRealm().where(LocalStorageItem.class).equalTo("type", "podData").findAll();
        List<PodData> podDataList = new ArrayList<>();
        boolean reportError = false;

        for (LocalStorageItem dataRow : dataRows)
        {
            try
            {
                // Rows that cannot be parsed are left in storage and are tried again on the next
                // run.
                podDataList.add(PodData.fromDatabaseEntry(dataRow));
            }
            catch (UnexpectedValueException e)
            {
                //We will report one error and continue posting the rest of the pods.
                reportError = true;
                CustomLog.w(LOG_TAG, "Could not parse pod data from localStorageItem, not including podData in list to post..");
                CustomLog.exception(LOG_TAG, e);
            }
        }

        if (reportError)
        {
            // Only one report is sent per run, however many rows failed to parse.
            new ErrorReporter.Builder("Could not parse one or more podData entries in localStorage").includeDatabase(true).reportInBackground(true).build().send();
        }

        return podDataList;
    }

    /**
     * @return The realm instance from the local storage transaction.
     */
    private Realm getRealm()
    {
        // The transaction is null until postAllPods creates it, so this must not be called
        // earlier.
        return transaction.getRealmInstance();
    }
}
