/*
 * PodImage extended with a pod id, an optional extra string, a flag marking the pod's last upload,
 * the backing LocalStorageItem and a lazily located image file. fromLocalStorageItem rebuilds it
 * from a stored item's JSON, and toJson writes it back with the same field names. The photo
 * getters delegate to the wrapped PodImage.
 */
package com.bravera.bravera.data.model;

import com.bravera.bravera.data.LocalStorageItem;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessedPodImage {
    private static final String LOG_TAG = "ProcessedPodImage";
    private PodImage podImage;
    private String extra;
    private boolean isLastUploadForPod;
    private LocalStorageItem localStorageItem;
    private String podId;
    private File imageFile;

    /**
     * Shared sentinel to compare by reference. It has no PodImage, so the getters that delegate to
     * one must not be called on it.
     */
    public static final ProcessedPodImage NOT_FOUND = new ProcessedPodImage();

    /**
     * Requires photoId, type, typeReferenceId, timestamp and isLastUploadForPod, and throws
     * JSONException otherwise. podId and extra are optional and stay null when absent.
     */
    public static ProcessedPodImage fromLocalStorageItem(LocalStorageItem localStorageItem) throws JSONException {
        ProcessedPodImage processedPodImage = new ProcessedPodImage();
        JSONObject jsonObject = new JSONObject(localStorageItem.getValue());
        processedPodImage.setPodImage(PodImage.fromProcessedPodImageJson(jsonObject));
        processedPodImage.setIsLastUploadForPod(jsonObject.getBoolean("isLastUploadForPod"));
        processedPodImage.setLocalStorageItem(localStorageItem);
        if (jsonObject.has("podId")) {
            processedPodImage.setPodId(jsonObject.getString("podId"));
        }
        if (jsonObject.has("extra")) {
            processedPodImage.setExtra(jsonObject.getString("extra"));
        }
        return processedPodImage;
    }

    public void setPodImage(PodImage podImage) {
        this.podImage = podImage;
    }

    public static ProcessedPodImage fromPodImage(PodImage podImage) {
        ProcessedPodImage processedPodImage = new ProcessedPodImage();
        processedPodImage.setPodImage(podImage);
        return processedPodImage;
    }

    public String getPodId() {
        return podId;
    }

    public void setPodId(String podId) {
        this.podId = podId;
    }

    /**
     * The path is plain concatenation, so podPhotosPath must end in a separator: /data/pods/ with
     * photo id abc gives /data/pods/abc.jpg. Only a found file is cached; a missing one throws
     * FileNotFoundException and is checked again on the next call.
     */
    public File getImageFile() throws FileNotFoundException {
        if (imageFile != null) return imageFile;

        String podPhotosPath = Utilities.getStorageString("podPhotosPath");
        String imagePath = podPhotosPath + this.getPhotoId() + ".jpg";

        File file = new File(imagePath);
        if (!file.exists()) {
            throw new FileNotFoundException(String.format("Could not find the image file in location %s", imagePath));
        }

        imageFile = file;
        return imageFile;
    }

    public String getPhotoId() {
        return podImage.getPhotoId();
    }

    /**
     * org.json drops a key put with a null value, so a null podId or extra is left out, which
     * matches the has checks in fromLocalStorageItem. Returns null if building fails.
     */
    public JSONObject toJson() {
        JSONObject podImageJsonObject = null;

        try {
            podImageJsonObject = new JSONObject();

            podImageJsonObject.put("podId", this.podId);
            podImageJsonObject.put("photoId", this.getPhotoId());
            podImageJsonObject.put("type", this.getType());
            podImageJsonObject.put("typeReferenceId", this.getTypeReferenceId());
            podImageJsonObject.put("timestamp", this.getTimestamp());
            podImageJsonObject.put("extra", this.extra);
            podImageJsonObject.put("isLastUploadForPod", this.isLastUploadForPod);
            return podImageJsonObject;
        } catch (JSONException e) {
            CustomLog.d(LOG_TAG, String.format("An error occurred when outputting to a JSONObject: %s", e.getMessage()));
            CustomLog.exception(LOG_TAG, e);
        }
        return null;
    }

    public String getType() {
        return podImage.getType();
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isLastUploadForPod() {
        return isLastUploadForPod;
    }

    public void setIsLastUploadForPod(boolean lastUploadForPod) {
        isLastUploadForPod = lastUploadForPod;
    }

    public LocalStorageItem getLocalStorageItem() {
        return localStorageItem;
    }

    public void setLocalStorageItem(LocalStorageItem localStorageItem) {
        this.localStorageItem = localStorageItem;
    }

    public String getTypeReferenceId() {
        return podImage.getReferenceId();
    }

    public int getTimestamp() {
        return podImage.getTimestamp();
    }
}
