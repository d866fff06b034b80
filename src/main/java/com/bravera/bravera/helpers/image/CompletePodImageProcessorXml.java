package com.bravera.bravera.helpers.image;

import com.bravera.bravera.data.LocalStorageItem;
import com.bravera.bravera.data.LocalStorageTransaction;
import com.bravera.bravera.data.model.PodData;
import com.bravera.bravera.exception.UnexpectedValueException;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML variant. Pending items are found by searching their stored value for the pod data key, and
 * that key is then replaced with the pod id.
 */
public class CompletePodImageProcessorXml {

    private static final String LOG_TAG = "CompletePodImageProcessorXml";

    private LocalStorageTransaction transaction;
    private Set<String> convertedPhotoNames;

    public CompletePodImageProcessorXml() {}


    /**
     * Finds all localStorage pending pod image XML items of the pod data and converts them to complete ones
     *
     * @param podData
     * @param transaction
     * @throws UnexpectedValueException
     * @throws JSONException
     * @throws IOException
     * @throws XmlPullParserException
     */
    public void updatePendingPodImages(PodData podData, LocalStorageTransaction transaction)
            throws UnexpectedValueException, JSONException, IOException, XmlPullParserException {
        if (podData.getPodId() == null) {
            // Fails before any storage write if the pod id is missing.
            throw new UnexpectedValueException("Expected pod id to be set at this stage");
        }

        this.transaction = transaction;

        this.convertedPhotoNames = new HashSet<>();

        // Convert each photo xml into a complete XML data item and store for upload
        for (LocalStorageItem pendingPodImageXml: getPendingPodImagesXml(podData)) {
            updatePendingToComplete(pendingPodImageXml, podData);
        }

        afterUpdateComplete(podData);
    }


    /**
     * @param podData
     * @return pending pod image XML items whose value contains the pod data key
     */
    private RealmResults<LocalStorageItem> getPendingPodImagesXml(PodData podData) {
        // The pod data key serves as a placeholder inside pending XML values. contains() matches
        // it as a substring of the whole value.
        String podDataKey = podData.getLocalStorageItem().getKey();

        return getRealm()
                .where(LocalStorageItem.class)
                .equalTo("type", "pendingPodImageXml")
                .contains("value", podDataKey)
                .findAll();
    }


    /**
     * Carries out tidy up and verification after successful image upload and
     * insertion into 'complete' queue.
     *
     * @param podData
     */
    private void afterUpdateComplete(PodData podData) {
        if (convertedPhotoNames.size() > 0) {
            CustomLog.i(LOG_TAG, String.format(
                    "Photo ids converted from pending to complete: %s",
                    Arrays.toString(convertedPhotoNames.toArray())));
        }

        // Remove the original pod data stored
        CustomLog.v(LOG_TAG, "Deleting pod data now we've updated all known images: " + podData.getLocalStorageItem().getKey());

        // Unlike the JSON variant, no count check is made before the pod data is deleted.
        Utilities.removeLocalStorageItem(podData.getLocalStorageItem(), transaction);
    }


    /**
     * @param pendingPodImageXml
     * @param podData
     * @throws JSONException
     * @throws IOException
     * @throws XmlPullParserException
     */
    private void updatePendingToComplete(LocalStorageItem pendingPodImageXml, PodData podData)
            throws JSONException, IOException, XmlPullParserException {
        String podId = podData.getPodId();
        String podDataKey = podData.getLocalStorageItem().getKey();

        // Every occurrence is replaced, e.g. a value containing "K1" twice with pod id "P9" ends
        // up containing "P9" twice.
        String updatedXmlString = pendingPodImageXml.getValue().replace(podDataKey, podId);

        // The item is inserted before the pending one is removed, so if the insert throws, the
        // pending item stays.
        Utilities.insertGenericKeyDataStringByType("completePodImageXml", updatedXmlString, transaction, true);

        Utilities.removeLocalStorageItem(pendingPodImageXml, transaction);

        // Parsing happens after the storage changes, so a JSON or XML error here propagates after
        // this item has already been moved.
        JSONObject updatedXmlStringJson = new JSONObject(updatedXmlString);
        String photoXml = updatedXmlStringJson.getString("data");
        String photoName = parseFilenameFromXml(photoXml);

        // With no filename tag only the log entry is missing. The conversion has already been
        // stored.
        if (!photoName.isEmpty()) {
            convertedPhotoNames.add(photoName);
        }
    }


    /**
     * Take in a string representing photo xml and parse out the photo filename
     *
     * @param xmlString
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    private static String parseFilenameFromXml(String xmlString) throws XmlPullParserException, IOException {
        // Returns the text seen last before the first closing filename tag, e.g.
        // "<photo><filename>a.jpg</filename></photo>" gives "a.jpg". Returns "" if no such tag
        // closes.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();

        parser.setInput(new StringReader(xmlString));

        String filename = null;
        String tagName;
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // An element without text, e.g. "<filename></filename>", gives "".
                    filename = "";
                    break;

                case XmlPullParser.TEXT:
                    // Whitespace between tags is also a TEXT event, so this holds only the latest
                    // text seen.
                    filename = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    tagName = parser.getName();

                    if (tagName != null && tagName.equals("filename")) {
                        return filename;
                    }

                    break;
            }

            eventType = parser.next();
        }

        return "";
    }


    private Realm getRealm() {
        return transaction.getRealmInstance();
    }
}
