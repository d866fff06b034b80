/*
 * Posts stored pod image XML payloads to the postImages endpoint, holding back the payload whose
 * data contains "last_image>1" until every other payload in the same run has succeeded. The
 * constructor opens the Realm instance that postAllImages reads and then closes in its finally
 * block, so postAllImages is meant to run once per instance. Keys of successfully posted rows are
 * collected during the loop, and those rows are removed only after Realm is closed. The successes
 * and failures counters tally each payload's outcome, plus one failure for any exception that
 * stops the loop.
 */
package com.bravera.bravera.helpers.network;

import com.bravera.bravera.data.LocalStorageItem;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PodImagePosterXml
{
    private static final String LOG_TAG = "PodImagePosterXml";

    private Realm realm;
    private List<String> storageRowKeysToDelete;
    private int successes = 0;
    private int failures = 0;

    public PodImagePosterXml()
    {
        realm = Realm.getDefaultInstance();
        storageRowKeysToDelete = new ArrayList<>();
    }

    public int getSuccesses()
    {
        return this.successes;
    }

    public int getFailures()
    {
        return this.failures;
    }

    public void postAllImages()
    {
        try
        {
            RealmResults<LocalStorageItem> dataRows = realm.where(LocalStorageItem.class).equalTo("type", "completePodImageXml").findAll();

            if (dataRows.size() == 0)
            {
                CustomLog.v(LOG_TAG, "no storage data rows with this action, returning");
                return;
            }

            // An empty string means no held-back payload was found. If several rows contain
            // last_image>1, only the last one iterated is kept, and the earlier ones are neither
            // posted nor deleted in this run.
            String xmlToPostWithLastImageTrue = "";
            String keyForLastImage = null;
            JSONObject dataObject;
            String dataString;
            // check through all rows of completePodImageXml if value doesn't contain 'last_image>1' post it now (loop through all)
            for(LocalStorageItem item : dataRows.toArray(new LocalStorageItem[dataRows.size()]))
            {
                // getString throws a JSONException when "data" is missing. The outer catch takes
                // it, which stops the loop for every remaining row and counts one failure.
                dataObject = new JSONObject(item.getValue());
                dataString = dataObject.getString("data");

                if (Utilities.insensitiveContains(dataString, "last_image>1"))
                {
                    CustomLog.i(LOG_TAG, "Found last_image: 1 image json string, skipping this image for now and posting later on");
                    xmlToPostWithLastImageTrue = dataString;
                    keyForLastImage = item.getKey();
                }
                else
                {
                    // post this image now
                    CustomLog.i(LOG_TAG, "Image json string did not contain last_image, posting immediately");

                    String posted = postPodImageXMLString(dataString);
                    // postPodImageXMLString does not throw; it turns errors into a tagged string,
                    // so network errors and server replies both go through this same check.
                    if (Utilities.responseStringHasNoNegativeWords(posted))
                    {
                        CustomLog.d(LOG_TAG, "Response string contained no negative words, incrementing success count and adding action data row to delete");
                        successes++;
                        storageRowKeysToDelete.add(item.getKey());
                    }
                    else
                    {
                        CustomLog.w(LOG_TAG, "Response string contained a negative word, incrementing error count");
                        failures++;
                    }
                }
            }

            // post last_image=1 image json string
            if (Utilities.stringIsNotEmpty(xmlToPostWithLastImageTrue) && this.failures == 0)
            {
                // This is reached only while failures is still zero, meaning every other payload
                // in this run was posted successfully. Otherwise the last image stays stored and
                // is retried in a later run.
                String posted = postPodImageXMLString(xmlToPostWithLastImageTrue);
                if (Utilities.responseStringHasNoNegativeWords(posted))
                {
                    CustomLog.d(LOG_TAG, "Response string contained no negative words, incrementing success count and adding action data row to delete");
                    successes++;
                    storageRowKeysToDelete.add(keyForLastImage);
                }
                else
                {
                    CustomLog.w(LOG_TAG, "Response string contained a negative word, incrementing error count");
                    failures++;
                }
            }
        }
        catch (Exception e)
        {
            // Rows posted before the exception keep their keys in storageRowKeysToDelete and are
            // still deleted below.
            CustomLog.d(LOG_TAG, "Exception caught - presumably there is no working internet, incrementing errorCount");
            CustomLog.exception(LOG_TAG, e);
            failures++;
        }
        finally
        {
            this.realm.close();
        }

        // delete the completePodImageXml rows of the images that were posted successfully
        if (this.successes > 0)
        {
            // Each key was added together with a successes increment, so a zero count means the
            // list is empty.
            for (String key : this.storageRowKeysToDelete)
            {
                CustomLog.v(LOG_TAG, "Deleting storage data with key: " + key);
                Utilities.removeLocalStorageItem(key, "completePodImageXml");
            }
        }
    }

    private String postPodImageXMLString(final String xmlToPost)
    {
        try
        {
            CustomLog.v(LOG_TAG, "xmlToPost: " + xmlToPost);

            String urlToUse = Utilities.getAPIHandlerURL("postImages");
            HashMap<String, String> extrasHashMap = new HashMap<>();
            // The payload travels as the "xml" field of a POST request with no other extras.
            extrasHashMap.put("xml", xmlToPost);

            String postResponse = Utilities.makeNetworkRequest(null, "POST", urlToUse, extrasHashMap, null);

            CustomLog.d(LOG_TAG, "After posting podImageXml got response string: " + postResponse);
            return postResponse;
        }
        catch (Exception e)
        {
            CustomLog.exception(LOG_TAG, e);
            // The exception message is wrapped in error tags instead of being rethrown, so the
            // caller handles it through the response-string check.
            return "<BraveRaError>" + e.getMessage() + "</BraveRaError>";
        }
    }
}
