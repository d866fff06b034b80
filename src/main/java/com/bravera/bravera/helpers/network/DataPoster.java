package com.bravera.bravera.helpers.network;

import android.util.Xml;

import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.context.Authorization.AuthorizationContext;
import com.bravera.bravera.data.LocalStorage;
import com.bravera.bravera.data.LocalStorageItem;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class DataPoster {
    public static final String LOG_TAG = "DataPoster";

    /**
     * Static, so it serialises posting across every DataPoster instance. synchronized on execute
     * only serialises calls on the same instance.
     */
    private static ReentrantLock CLASS_LOCK = new ReentrantLock();

    /**
     * Total (overall) counts
     * These are necessary because if a generic managed posting class has been used (i.e. PodPoster) then that data is
     *  already removed from the database, so the class itself must keep track of error and success counts
     */
    private Integer totalSuccessCount;
    /**
     * Reset at the start of every postData run, so they only describe the latest run.
     */
    private Integer totalErrorCount;

    public DataPoster() {
        // These values are reset in postData() as this class is designed to be run again and again on the same instance
        this.totalErrorCount = 0;
        this.totalSuccessCount = 0;
    }

    /**
     * Check that the mandatory permissions are granted and, if so, post any data waiting to be sent
     * Returns early if another thread is already waiting for the lock
     */
    public synchronized void execute() {

        // getQueueLength counts waiting threads, not the holder, and is only an estimate. With one
        // pass running and one queued, a third caller returns here, while a second caller still
        // queues.
        if (CLASS_LOCK.getQueueLength() > 1) {
            CustomLog.v(LOG_TAG, "There is already a " + LOG_TAG + " thread waiting to start. Returning early");
            return;
        } else {
            CustomLog.v(LOG_TAG, "Trying to obtain the lock");
            // Blocks until the running pass finishes. The finally below releases the lock even if
            // postData throws.
            CLASS_LOCK.lock();
            try {
                CustomLog.v(LOG_TAG, "Obtained the lock");
                // Without the mandatory permissions nothing is posted and no JavaScript callback
                // fires.
                boolean permissionsSuccess = XWalkViewActivity.checkMandatoryPermissionsGranted(BraveRaApplication.getInstance());
                if (permissionsSuccess) {
                    CustomLog.d(LOG_TAG, "Mandatory permissions granted automatically, proceeding with data posting");
                    this.postData();
                } else {
                    CustomLog.w(LOG_TAG, "Failed to get mandatory permissions, doing nothing");
                }
            } finally {
                // Now that the postData loop has finished, unlock
                CustomLog.v(LOG_TAG, "Releasing the lock");
                CLASS_LOCK.unlock();
            }

        }

    }

    /**
     * Post all data necessary to ensure confirmed delivery
     */
    private void postData() {
        // This is the thread THIS method is running on and is used throughout this method
        // It checks .isInterrupted() every time it is about to do a new thing,
        //  and will only continue doing that new thing if it has not been interrupted
        Thread thread = Thread.currentThread();

        // Set/reset total success and error counts to 0
        this.totalSuccessCount = 0;
        this.totalErrorCount = 0;

        CustomLog.d(LOG_TAG, "Network is available, about to post any data waiting to be sent");

        LocalStorage localStorage = new LocalStorage();

        // The total only decides whether to post at all. Each handler queries its own rows again.
        int sum = 0;
        sum += localStorage.countData("xmlData");
        sum += localStorage.countData("podData");
        sum += localStorage.countData("completePodImage");
        sum += localStorage.countData("pendingPodImage");
        sum += localStorage.countData("completePodImageXml");
        sum += localStorage.countData("pendingPodImageXml");
        sum += localStorage.countData("deviceHealth");
        sum += localStorage.countData("trackingPoint");

        CustomLog.d(LOG_TAG, "Count of all types of data to send: " + sum);

        // Determine if there is any data to send, if not don't bother doing anything else
        if (sum > 0) {

            // Post all queued XML data
            this.postXMLData();
            // Order matters: xmlData goes first, and any failure in it stops PODs and images for
            // this run.
            this.updateDataToSendCount();

            // Post all PODs
            // Do not attempt posting if any prior posts have failed
            if (this.totalErrorCount == 0 && !thread.isInterrupted()) {
                this.postPods();
                this.updateDataToSendCount();
            }

            // At this point we can say all critical data is sent
            if (this.totalErrorCount == 0 && !thread.isInterrupted()) {
                // Reports the running success total, which already includes xmlData posts, not
                // just PODs.
                this.completedAllCriticalDataCallback(this.totalSuccessCount);
            }

            // Post all pod images
            // Do not attempt posting if any prior posts have failed
            if (this.totalErrorCount == 0 && !thread.isInterrupted()) {
                this.postPodImages();
                this.updateDataToSendCount();
            }

            // Post all device health data
            if (!thread.isInterrupted()) {
                // Health and tracking data are gated only on interruption, not on earlier errors,
                // so they still go out when PODs fail.
                this.postDeviceHealth();
            }

            // Post all tracking points
            if (!thread.isInterrupted()) {
                this.postTrackingPoints();
            }

            CustomLog.d(LOG_TAG, "Successful POST requests: " + this.totalSuccessCount + ", failed POST requests: " + this.totalErrorCount);
        }

        // Runs even when nothing was queued, reporting 0 and 0 to the WebView.
        completedAllDataCallback(this.totalSuccessCount, this.totalErrorCount);
        CustomLog.d(LOG_TAG, "Completed " + this.LOG_TAG + ".execute()");
    }

    /*****************************************************************************************************
     * Below are handler methods. Each handler takes care of a specific form of data
     *****************************************************************************************************
     */

    private void postTrackingPoints() {
        CustomLog.v(LOG_TAG,"postTrackingPoints() called, querying for tracking points, grouping and sending in one request");

        if(!AuthorizationContext.getContext().authorizedToPostData()){
            CustomLog.w(LOG_TAG, "Current driver session token not verified, aborting attempt to post tracking data");
            return;
        }

        String requestURL = Utilities.getAPIHandlerURL("postTracking");
        if (Utilities.stringIsEmpty(requestURL)) {
            CustomLog.d(LOG_TAG, "Could not access API tracking URL while trying to post tracking points, returning false");
            return;
        }

        Integer errorCount = 0;
        Integer successCount = 0;
        Integer localStorageItemCount = 0;
        List<String> localStorageDataKeys = new ArrayList<>();

        // Closed in finally, which also runs on the early returns inside the try.
        Realm realm = Realm.getDefaultInstance();
        try {

            // Start building XML string to send
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "podmonitorLocationBatch");

            RealmResults<LocalStorageItem> localStorageItems = realm.where(LocalStorageItem.class)
                    .equalTo("type", "trackingPoint")
                    .findAll();

            // If there are no tracking point rows, there is nothing to do
            if (localStorageItems.size() == 0) {
                CustomLog.v(LOG_TAG, "no storage data rows with this action, returning");
                return;
            } else {
                CustomLog.v(LOG_TAG, "" + localStorageItems.size() + " trackingPoint rows found");
            }

            // Loop through each row and add the data to the growing XML string output
            for(LocalStorageItem localStorageItem : localStorageItems.toArray(new LocalStorageItem[localStorageItems.size()])) {
                String trackingPointString = localStorageItem.getValue();
                JSONObject trackingPointJSON = new JSONObject(trackingPointString);
                // A row without "data", or with invalid JSON, throws. Every row serialized so far
                // then counts as failed, and none are deleted.
                JSONObject dataJSONObject = (JSONObject) trackingPointJSON.get("data");

                Utilities.addJSONObjectToXMLSerializer(dataJSONObject, serializer, writer);
                localStorageItemCount++;

                // Add the local storage key to the array of local storage keys - this key will be used to delete the stored item, only if the POST was successful
                localStorageDataKeys.add(localStorageItem.getKey());

                // Limit the number of items sent in one batch
                if (localStorageItemCount > 100) {
                    break;
                }
            }

            serializer.endTag("", "podmonitorLocationBatch");
            serializer.endDocument();

            // Generate a string from the XML writer's buffer
            String xmlToPost = writer.toString();
            CustomLog.d(LOG_TAG, "xmlToPost: " + xmlToPost);

            // Parameters for POST request
            HashMap<String,String> params = new HashMap<>();
            params.put("xml", xmlToPost);

            // Make the actual POST request
            CustomLog.v(LOG_TAG, "About to post tracking data");
            String responseString = Utilities.makeNetworkRequest(null, "POST", requestURL, params, null);

            CustomLog.d(LOG_TAG, "postTrackingPoints got response string: " + responseString);

            if (Utilities.responseStringContainsSuccess(responseString)) {
                CustomLog.d(LOG_TAG, "Response string contained success, incrementing success count");
                // Assigned rather than added: success is all or nothing for the batch.
                successCount = localStorageItemCount;
            }
            // Otherwise, count the whole batch as errors
            else {
                CustomLog.w(LOG_TAG, "Response string did not contain success, incrementing error count");
                errorCount += localStorageItemCount;
            }
        } catch (Exception e) {
            CustomLog.d(LOG_TAG, "Exception caught - presumably there is no working internet, incrementing errorCount");
            CustomLog.exception(LOG_TAG, e);
            successCount = 0;
            // Only rows already serialized count as errors. An exception before the first row adds
            // nothing to either total.
            errorCount += localStorageItemCount;
        } finally {
            realm.close();
        }

        // If there were no errors, then we can loop through the queue of data keys and delete each, if the POST was successful
        //  otherwise they MUST remain
        if (errorCount == 0 && successCount > 0) {
            for(String localStorageDataKey : localStorageDataKeys) {
                CustomLog.v(LOG_TAG, "Deleting storage data with key: " + localStorageDataKey);
                Utilities.removeLocalStorageItem(localStorageDataKey, "trackingPoint");
            }
        }

        this.totalErrorCount += errorCount;
        this.totalSuccessCount += successCount;
    }

    /**
     * Handle actually posting the queue of PODs to the server
     */
    private void postPods() {
        CustomLog.v(LOG_TAG, "postPods() called, querying for pods, grouping and sending in one request");

        // Only checks that credentials are stored. PodPoster does the posting and keeps its own
        // counts, which are read back below.
        String currentIdentifier = Utilities.getStorageString("currentUsername");
        String currentPin = Utilities.getStorageString("currentPassword");

        if (Utilities.stringIsEmpty(currentIdentifier) || Utilities.stringIsEmpty(currentPin)) {
            // Otherwise, we cannot even try to send POD data
            CustomLog.d(LOG_TAG, "Could not access driver authentication globals while trying to post PODs, returning false");
            // The queued PODs were not sent, so they count as errors and critical data is not reported sent.
            this.totalErrorCount += (int) new LocalStorage().countData("podData");
            return;
        }

        // Do not try to post PODs without a URL
        if (Utilities.stringIsEmpty(Utilities.getAPIHandlerURL("postPods"))) {
            CustomLog.d(LOG_TAG, "Utilities.getAPIHandlerURL(this, postPods) was null while trying to post PODs, returning false");
            return;
        }

        PodPoster podPoster = new PodPoster();
        podPoster.postAllPods();

        this.totalErrorCount += podPoster.getFailures();
        this.totalSuccessCount += podPoster.getSuccesses();
    }

    /**
     * Handle actually posting the queue of pod images to the server
     */
    private void postPodImages() {
        CustomLog.v(LOG_TAG, "postPodImages() called, querying for pod images, sending XML individually");

        String currentIdentifier = Utilities.getStorageString("currentUsername");
        String currentPin = Utilities.getStorageString("currentPassword");

        if (Utilities.stringIsEmpty(currentIdentifier) || Utilities.stringIsEmpty(currentPin)) {
            // Otherwise, we cannot even try to send POD image data
            CustomLog.d(LOG_TAG, "Could not access driver authentication globals while trying to post POD images, returning false");
            return;
        }

        // Do not try to post images without a URL
        if (Utilities.stringIsEmpty(Utilities.getAPIHandlerURL("postImages"))) {
            CustomLog.d(LOG_TAG, "Could not access API_POST_IMAGES_URL URL while trying to post POD images, returning false");
            return;
        }

        // Post XML pod images first
        PodImagePosterXml podImagePosterXml = new PodImagePosterXml();
        podImagePosterXml.postAllImages();

        this.totalErrorCount += podImagePosterXml.getFailures();
        this.totalSuccessCount += podImagePosterXml.getSuccesses();

        // Then post the other pod images
        PodImagePoster podImagePoster = new PodImagePoster();
        podImagePoster.postAllImages();

        this.totalErrorCount += podImagePoster.getFailures();
        this.totalSuccessCount += podImagePoster.getSuccesses();
    }

    /**
     * Handle posting any device health data to the server
     */
    private void postDeviceHealth() {
        CustomLog.v(LOG_TAG, "postDeviceHealth() called, querying for device health data, grouping and sending in one request");

        if(!AuthorizationContext.getContext().authorizedToPostData()){
            CustomLog.w(LOG_TAG, "Current driver session token not verified, aborting attempt to post health data");
            return;
        }

        String requestURL = Utilities.getAPIHandlerURL("postDeviceHealth");
        if (Utilities.stringIsEmpty(requestURL)) {
            CustomLog.d(LOG_TAG, "Could not access API device health URL while trying to post device health data, returning false");
            return;
        }

        Integer errorCount = 0;
        Integer successCount = 0;
        Integer localStorageItemCount = 0;
        List<String> localStorageDataKeys = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        try {

            // Start building XML string to send
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "podmonitorDeviceHealthBatch");

            RealmResults<LocalStorageItem> localStorageItems = realm.where(LocalStorageItem.class)
                    .equalTo("type", "deviceHealth")
                    .findAll();

            // If there are no device health rows, there is nothing to do
            if (localStorageItems.size() == 0) {
                CustomLog.v(LOG_TAG, "no storage data rows with this action, returning");
                return;
            } else {
                CustomLog.v(LOG_TAG, "" + localStorageItems.size() + " deviceHealth rows found");
            }

            // Loop through each row and add the data to the growing XML string output
            for(LocalStorageItem localStorageItem : localStorageItems.toArray(new LocalStorageItem[localStorageItems.size()])) {
                String deviceHealthString = localStorageItem.getValue();
                JSONObject deviceHealthJSON = new JSONObject(deviceHealthString);
                JSONObject dataJSONObject = (JSONObject) deviceHealthJSON.get("data");

                Utilities.addJSONObjectToXMLSerializer(dataJSONObject, serializer, writer);
                localStorageItemCount++;

                // Add the local storage key to the array of local storage keys - this key will be used to delete the stored item, only if the POST was successful
                localStorageDataKeys.add(localStorageItem.getKey());

                // Limit the number of items sent in one batch
                if (localStorageItemCount > 50) {
                    break;
                }
            }

            serializer.endTag("", "podmonitorDeviceHealthBatch");
            serializer.endDocument();

            // Generate a string from the XML writer's buffer
            String xmlToPost = writer.toString();
            CustomLog.d(LOG_TAG, "xmlToPost: " + xmlToPost);

            // Parameters for POST request
            HashMap<String,String> params = new HashMap<>();
            params.put("xml", xmlToPost);

            // Make the actual POST request
            CustomLog.v(LOG_TAG, "About to post device health data");
            String responseString = Utilities.makeNetworkRequest(null, "POST", requestURL, params, null);

            CustomLog.d(LOG_TAG, "postDeviceHealth got response string: " + responseString);

            if (Utilities.responseStringContainsSuccess(responseString)) {
                CustomLog.d(LOG_TAG, "Response string contained success, incrementing success count and adding action data row to delete");
                // All or nothing: the whole batch succeeds or fails together.
                successCount = localStorageItemCount;
            }
            // Otherwise, count the whole batch as errors
            else {
                CustomLog.w(LOG_TAG, "Response string did not contain success, incrementing error count");
                errorCount += localStorageItemCount;
            }
        } catch (Exception e) {
            CustomLog.d(LOG_TAG, "Exception caught - presumably there is no working internet, incrementing errorCount");
            CustomLog.exception(LOG_TAG, e);
            successCount = 0;
            errorCount += localStorageItemCount;
        } finally {
            realm.close();
        }

        // If there were no errors, then we can loop through the queue of data keys and delete each, if the POST was successful
        //  otherwise they MUST remain
        if (errorCount == 0 && successCount > 0) {
            for(String localStorageDataKey : localStorageDataKeys) {
                CustomLog.v(LOG_TAG, "Deleting storage data with key: " + localStorageDataKey);
                Utilities.removeLocalStorageItem(localStorageDataKey, "deviceHealth");
            }
        }

        this.totalErrorCount += errorCount;
        this.totalSuccessCount += successCount;
    }

    /**
     * Handle posting any XML data using POST to the server
     */
    private void postXMLData() {
        CustomLog.v(LOG_TAG, "postXMLData() called, querying for data, building XML to post and sending");

        Integer errorCount = 0;
        Integer successCount = 0;
        List<String> localStorageDataKeys = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        try {

            // Query the local DB
            RealmResults<LocalStorageItem> localStorageItems = realm.where(LocalStorageItem.class)
                    .equalTo("type", "xmlData")
                    .findAll();

            // If there are no data rows, there is nothing to do
            if (localStorageItems.size() == 0) {
                CustomLog.v(LOG_TAG, "no storage data rows with this action, returning");
                return;
            }

            // Loop through each data row and perform a POST based on the content of each
            for(LocalStorageItem localStorageItem : localStorageItems.toArray(new LocalStorageItem[localStorageItems.size()])) {
                XmlSerializer serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                serializer.setOutput(writer);

                // Grab the stored base JSON object
                String xmlString = localStorageItem.getValue();
                JSONObject baseJSONObject = new JSONObject(xmlString);
                // getJSONObject and getString throw if the key is missing, which ends the loop in
                // the catch below.
                JSONObject dataJSONObject = baseJSONObject.getJSONObject("data");
                CustomLog.d(LOG_TAG, "dataJSONObject: " + dataJSONObject.toString());

                // Read inside the loop, so a change to the stored root URL applies from the next
                // row.
                String defaultRootURL = Utilities.getStorageString("defaultRootUrl");
                String hapiEndpoint = baseJSONObject.getString("hapiEndpoint");
                String postParameterName = baseJSONObject.getString("postParameterName");

                if (Utilities.stringIsEmpty(defaultRootURL)) {
                    CustomLog.w(LOG_TAG, "defaultRootUrl was empty while trying to post XML data, returning false");
                    errorCount++;
                    break;
                }

                if (Utilities.stringIsEmpty(hapiEndpoint)) {
                    CustomLog.w(LOG_TAG, "hapiEndpoint was empty for handler: " + hapiEndpoint + ", while trying to post XML data, returning false");
                    errorCount++;
                    break;
                }

                // Build up the full API URL to POST to
                String requestURL = defaultRootURL;
                requestURL += hapiEndpoint;
                CustomLog.d(LOG_TAG, "Connecting to requestURL: " + requestURL);

                // Rows that name no parameter are sent under "xml", matching the batched handlers.
                if (Utilities.stringIsEmpty(postParameterName)) {
                    CustomLog.d(LOG_TAG, "postParameterName was empty, setting to 'xml'");
                    postParameterName = "xml";
                }

                // Build up the xml that is to be POSTed to the API
                Utilities.addJSONObjectToXMLSerializer(dataJSONObject, serializer, writer);
                serializer.endDocument();

                // Generate a string from the XML writer's buffer
                String xmlToPost = writer.toString();

                CustomLog.d(LOG_TAG, "xmlToPost: " + xmlToPost);

                // Parameters for POST request
                HashMap<String,String> params = new HashMap<>();
                params.put(postParameterName, xmlToPost);

                // Make the actual POST request
                String responseString = Utilities.makeNetworkRequest(null, "POST", requestURL, params, null);

                CustomLog.v(LOG_TAG, "postXMLData got response string: " + responseString);

                // Success is judged by the absence of negative words, a looser test than the
                // success check used for tracking and health data.
                if (Utilities.responseStringHasNoNegativeWords(responseString)) {
                    CustomLog.d(LOG_TAG, "Response string from XML POST was positive, incrementing success count and deleting row");
                    successCount++;

                    // Add this storage key to the list to potentially delete
                    localStorageDataKeys.add(localStorageItem.getKey());
                }
                // There was some error with the post, log it
                else {
                    CustomLog.w(LOG_TAG, "Response string from XML POST contained negative word, incrementing error count and leaving row to be re-tried");
                    errorCount++;
                }
            }
        } catch (Exception e) {
            CustomLog.d(LOG_TAG, "Exception caught - presumably there is no working internet, incrementing errorCount");
            CustomLog.exception(LOG_TAG, e);
            // After an exception this handler reports exactly one error, whatever earlier rows
            // recorded. Rows that had already succeeded are still removed below.
            errorCount = 1;
        } finally {
            realm.close();
        }

        // If we succeeded at least one POST, then loop through the array of local storage keys and delete for each
        if (successCount > 0) {
            for(String localStorageDataKey : localStorageDataKeys) {
                CustomLog.v(LOG_TAG, "Deleting storage data with key: " + localStorageDataKey);
                Utilities.removeLocalStorageItem(localStorageDataKey, "xmlData");
            }
        }

        // Update global error and success counts
        this.totalErrorCount += errorCount;
        this.totalSuccessCount += successCount;
    }

    /**
     * Update the JavaScript UI with the number of items still to be sent to the server
     */
    private void updateDataToSendCount() {
        // Only if there is an active WebView instance, then see if any display needs updating
        XWalkViewActivity activity = XWalkViewActivity.getInstance();
        if (activity != null) {
            // Does nothing when no WebView activity exists.
            activity.getJavaScriptInterface().callJSInWebview("PFUI.updateDataToSendDisplay()");
        }
    }

    /**
     * When certain objects have been entirely POSTed, any data in the webview which pieces together their status needs to be updated
     * Note that this callback DOES NOT mean that ALL data has been sent, other data could still be waiting
     */
    private void completedAllCriticalDataCallback(Integer successCount) {
        // Send the statuses of the POST requests back to the WebView
        XWalkViewActivity activity = XWalkViewActivity.getInstance();
        if (activity != null) {
            // Call a JavaScript method to update the UI
            String JSCallback = "PFCallbacks.dataPostServiceCompleteAllCriticalData(" + successCount + ")";
            CustomLog.d(LOG_TAG, "calling JS function: PFCallbacks.dataPostServiceCompleteAllCriticalData()");
            activity.getJavaScriptInterface().callJSInWebview(JSCallback);
        } else {
            CustomLog.d(LOG_TAG, "Could not call JS function: WebView activity does not exist");
        }
    }

    /**
     * When all data has been POSTed (either successfully or has failed) any JavaScript listeners need to be triggered and passed the success and failure counts
     */
    private void completedAllDataCallback(Integer successCount, Integer errorCount) {
        // Send the statuses of the POST requests back to the WebView
        XWalkViewActivity activity = XWalkViewActivity.getInstance();
        if (activity != null) {
            // Call a JavaScript method to update the UI
            String JSCallback = "PFCallbacks.dataPostServiceComplete(" + successCount + ", " + errorCount + ")";
            CustomLog.d(LOG_TAG, "calling JS function: PFCallbacks.dataPostServiceComplete()");
            activity.getJavaScriptInterface().callJSInWebview(JSCallback);
        } else {
            CustomLog.d(LOG_TAG, "could not call JS function: WebView activity does not exist");
        }
    }

}
