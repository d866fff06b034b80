/*
 * Metadata for one photo: its id, type, a reference id and an integer timestamp. Two factories
 * read it from JSON and differ only in the name of the reference field. fromPodImageJson reads
 * referenceId, while fromProcessedPodImageJson reads typeReferenceId, the name that
 * ProcessedPodImage.toJson writes.
 */
package com.bravera.bravera.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PodImage {
    private static final String LOG_TAG = "PodImage";
    private String photoId;
    private String type;
    private String referenceId;
    private int timestamp;

    /**
     * Every field is required: a missing field or a non-integer timestamp throws JSONException,
     * and no partial object is returned.
     */
    public static PodImage fromPodImageJson(JSONObject podImageJson) throws JSONException {
        PodImage podImage = new PodImage();

        podImage.setPhotoId(podImageJson.getString("photoId"));
        podImage.setType(podImageJson.getString("type"));
        podImage.setReferenceId(podImageJson.getString("referenceId"));
        podImage.setTimestamp(podImageJson.getInt("timestamp"));

        return podImage;
    }

    public static PodImage fromProcessedPodImageJson(JSONObject processedPodImageJson) throws JSONException {
        PodImage podImage = new PodImage();

        podImage.setPhotoId(processedPodImageJson.getString("photoId"));
        podImage.setType(processedPodImageJson.getString("type"));
        podImage.setReferenceId(processedPodImageJson.getString("typeReferenceId"));
        podImage.setTimestamp(processedPodImageJson.getInt("timestamp"));

        return podImage;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
