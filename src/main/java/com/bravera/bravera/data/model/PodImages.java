/*
 * Collection of PodImage objects keyed by photo id, built from a JSON object whose values each
 * describe one image. Lookups, removal and copying all go by photo id, not by the key under which
 * the image appeared in the JSON.
 */
package com.bravera.bravera.data.model;

import com.bravera.bravera.helpers.CustomLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PodImages {
    private static final String LOG_TAG = "PodImages";
    private Map<String, PodImage> podImages = new HashMap<>();

    public static PodImages fromPodImagesJson(JSONObject podImagesJson) throws JSONException {
        PodImages podImages = new PodImages();

        Iterator<String> podImageIds = podImagesJson.keys();

        while (podImageIds.hasNext()) {
            String podImageId = podImageIds.next();
            JSONObject podImageJson = podImagesJson.getJSONObject(podImageId);

            podImages.addPodImage(PodImage.fromPodImageJson(podImageJson));

            CustomLog.i(LOG_TAG, String.format("Inserted podImage id: %s", podImageId));
        }

        return podImages;
    }

    public void addPodImage(PodImage podImage) {
        // A second image with the same photo id replaces the first, so count can be lower than the
        // number of JSON entries.
        podImages.put(podImage.getPhotoId(), podImage);
    }

    /**
     * Copies the map but shares the PodImage objects, so a change made to an image through the
     * copy also shows in the original.
     */
    public static PodImages copyFrom(PodImages toCopy) {
        PodImages newPodImages = new PodImages();

        for (String photoId : toCopy.getAllPhotoIds()) {
            newPodImages.addPodImage(toCopy.getPodImage(photoId));
        }

        return newPodImages;
    }

    public boolean removePodImage(String photoId) {
        return podImages.remove(photoId) != null;
    }

    /**
     * Returns the map's live key view, so removing from it removes the image.
     */
    public Set<String> getAllPhotoIds() {
        return podImages.keySet();
    }

    public Collection<PodImage> getAllPodImages() {
        return podImages.values();
    }

    public PodImage getPodImage(String photoId) {
        return podImages.get(photoId);
    }

    public int count() {
        return podImages.size();
    }
}
