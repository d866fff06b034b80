/*
 * Pod data parsed from a LocalStorageItem whose key is a UUID and whose type contains podData.
 * fromDatabaseEntry validates the item, then parseThroughJson picks the legacy or newer JSON
 * layout. The parser keeps a link to the source item so that delete can remove it. toJson always
 * writes the newer layout, and toXml builds on that output to produce the XML form.
 */
package com.bravera.bravera.data.model;

import android.util.Xml;

import com.bravera.bravera.data.LocalStorageItem;
import com.bravera.bravera.data.LocalStorageTypes;
import com.bravera.bravera.exception.UnexpectedValueException;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.json.JsonArrayConverter;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class PodData {
    private static final String LOG_TAG = "PodData";
    /**
     * None of the parsers here fill this in; it stays null unless setPodId is called.
     */
    private String podId = null;
    /**
     * Read only from the legacy layout; newer entries leave it at 0.
     */
    private int jobPodImagesCount;
    private JSONObject pod = new JSONObject();
    /**
     * Filled only from the newer layout; legacy entries keep this empty set.
     */
    private Set<String> pendingPodImageKeys = new HashSet<>();
    private LocalStorageItem localStorageItem;
    private boolean isLegacy;

    /**
     * A non-UUID key is reported before the type is checked. The type test uses contains, so any
     * type with podData inside it passes.
     */
    public static PodData fromDatabaseEntry(LocalStorageItem localStorageItem)
            throws UnexpectedValueException {

        // Check if the key is UUID
        try {
            UUID.fromString(localStorageItem.getKey());
        } catch (IllegalArgumentException e) {
            throw new UnexpectedValueException(String.format("Expected value to be UUID, got: %s", localStorageItem.getKey()));
        }

        // Check if the type is "podData"
        if (!localStorageItem.getType().contains(LocalStorageTypes.PodData)) {
            throw new UnexpectedValueException(String.format("Database entry must have type of %s, found: %s", LocalStorageTypes.PodData, localStorageItem.getType()));
        }

        return parseThroughJson(localStorageItem);
    }

    private static PodData parseThroughJson(LocalStorageItem localStorageItem)
            throws UnexpectedValueException {
        try {
            String valueString = localStorageItem.getValue();
            JSONObject jsonObject = new JSONObject(valueString);

            PodData podData;
            // An object with a top-level data field is treated as legacy, e.g.
            // {"data":{"pod":{...},"jobPodImagesCount":2}}. Anything else must have pod and
            // pendingPodImageKeys at the top level.
            if (isLegacyJson(jsonObject)) {
                podData = PodData.fromLegacyJson(jsonObject);
            } else {
                podData = PodData.fromNewJson(jsonObject);
            }

            podData.setLocalStorageItem(localStorageItem);
            return podData;
        } catch (JSONException e) {
            // JSON errors from either layout, including missing fields, surface as
            // UnexpectedValueException quoting the raw stored value.
            throw new UnexpectedValueException(String.format("Database entry does not have a json parseable value, got: %s", localStorageItem.getValue()));
        }
    }

    private static boolean isLegacyJson(JSONObject podDataJsonObject) {
        return podDataJsonObject.has("data");
    }

    private static PodData fromLegacyJson(JSONObject podDataJsonObject)
            throws JSONException {
        PodData podData = new PodData();

        podData.setPod(podDataJsonObject.getJSONObject("data").getJSONObject("pod"));
        podData.setJobPodImagesCount(podDataJsonObject.getJSONObject("data").getInt("jobPodImagesCount"));
        podData.setLegacy(true);

        CustomLog.v(LOG_TAG, String.format("Successfully parsed legacy type podData: %s", podData.getPod().toString()));

        return podData;
    }

    private static PodData fromNewJson(JSONObject podDataJsonObject)
            throws JSONException {
        PodData podData = new PodData();

        podData.setPod(podDataJsonObject.getJSONObject("pod"));
        podData.setPendngPodImageKeys(JsonArrayConverter.toStringSet(podDataJsonObject.getJSONArray("pendingPodImageKeys")));
        podData.setLegacy(false);
        CustomLog.v(LOG_TAG, String.format("Successfully parsed newer type podData: %s", podData.getPod().toString()));

        return podData;
    }

    public String getPodId() {
        return podId;
    }

    public void setPodId(String podId) {
        this.podId = podId;
    }

    public JSONObject getPod() {
        return pod;
    }

    public void setPod(JSONObject podJsonObject) {
        this.pod = podJsonObject;
    }

    public Set<String> getPendingPodImageKeys() {
        return pendingPodImageKeys;
    }

    public void setPendngPodImageKeys(Set<String> pendingPodImageKeys) {
        this.pendingPodImageKeys = pendingPodImageKeys;
    }

    public LocalStorageItem getLocalStorageItem() {
        return localStorageItem;
    }

    public void setLocalStorageItem(LocalStorageItem localStorageItem) {
        this.localStorageItem = localStorageItem;
    }

    public int getJobPodImagesCount() {
        return jobPodImagesCount;
    }

    public void setJobPodImagesCount(int jobPodImagesCount) {
        this.jobPodImagesCount = jobPodImagesCount;
    }

    public boolean isLegacy() {
        return isLegacy;
    }

    public void setLegacy(boolean legacy) {
        isLegacy = legacy;
    }

    /**
     * Removes the backing Realm object. Realm allows this only inside a write transaction, and it
     * needs an item attached by parseThroughJson or setLocalStorageItem.
     */
    public void delete() {
        this.localStorageItem.deleteFromRealm();
    }

    /**
     * Legacy data is not written back in its old shape: output has only pod and
     * pendingPodImageKeys, so jobPodImagesCount and the data wrapper are dropped. Returns null
     * when building fails.
     */
    public JSONObject toJson() {
        JSONObject podDataJsonObject;

        try {
            podDataJsonObject = new JSONObject();
            podDataJsonObject.put("pod", this.getPod());
            podDataJsonObject.put("pendingPodImageKeys", JsonArrayConverter.fromIterable(this.getPendingPodImageKeys()));
        } catch (JSONException e) {
            CustomLog.e(LOG_TAG, "Something went wrong when trying to build the formatted pod data");
            return null;
        }
        return podDataJsonObject;
    }

    /**
     * Produces thepodfather, then pods, then the pod content, with pendingPodImageKeys removed so
     * only pod is serialised. Any failure, including a null from toJson, is logged and returns an
     * empty string, so callers must check for it.
     */
    public String toXml() {
        String xmlString;

        try {
            // Build the xml string
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter xmlStringWriter = new StringWriter();
            xmlSerializer.setOutput(xmlStringWriter);
            xmlSerializer.startTag("", "thepodfather");

            xmlSerializer.startTag("", "pods");
            JSONObject podJsonObject = this.toJson();
            podJsonObject.remove("pendingPodImageKeys");
            Utilities.addJSONObjectToXMLSerializer(podJsonObject, xmlSerializer, xmlStringWriter);
            xmlSerializer.endTag("", "pods");

            xmlSerializer.endTag("", "thepodfather");
            xmlSerializer.endDocument();

            xmlString = xmlStringWriter.toString();
        } catch (Exception e) {
            CustomLog.d(LOG_TAG, "Something went wrong when trying to convert podJSONObject to xml");
            CustomLog.exception(LOG_TAG, e);
            return "";
        }

        return xmlString;
    }
}
