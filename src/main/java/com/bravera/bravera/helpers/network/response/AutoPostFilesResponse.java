/*
 * Wraps the OkHttp response from the file upload, reading the whole body once in the constructor
 * and parsing it as a JSON object. Construction fails with ResponseException when the response or
 * body is null or reading fails, and with JSONResponseException when the text is not a JSON
 * object. didPodImageUploadSucceed then needs a 2xx status and a data.items entry whose id equals
 * the image's photo id and whose status is "success".
 */
package com.bravera.bravera.helpers.network.response;

import com.bravera.bravera.data.model.ProcessedPodImage;
import com.bravera.bravera.exception.JSONResponseException;
import com.bravera.bravera.exception.ResponseException;
import com.bravera.bravera.helpers.CustomLog;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoPostFilesResponse {
    private static final String LOG_TAG = "AutoPostFilesResponse";

    private Response response;
    private JSONObject responseBody;

    public AutoPostFilesResponse(Response response) throws ResponseException, JSONResponseException {
        if (response == null) {
            throw new ResponseException("Response was null");
        }

        this.response = response;

        ResponseBody responseBody = response.body();

        if (responseBody == null) {
            throw new ResponseException("ResponseBody was null");
        }

        try {
            // string() consumes the body, so only the parsed JSON is kept for the later checks.
            String responseString = responseBody.string();
            this.responseBody = new JSONObject(responseString);
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new JSONResponseException(e);
        }
    }

    /**
     * Did this AutoPostFilesResponse succeed?
     */
    public boolean didPodImageUploadSucceed(ProcessedPodImage podImage) {
        // isSuccessful is true only for HTTP codes 200 to 299, so an error status fails even when
        // the body lists the item as a success.
        if (response == null || !response.isSuccessful()) {
            return false;
        }

        return doesResponseContainPodImage(podImage);
    }

    /**
     * Are any of our items a match, and successful?
     * Will log and return false if JSONObject is invalid.
     */
    private boolean doesResponseContainPodImage(ProcessedPodImage podImage) {
        // A missing "data" or "items", a non-object item, or an item lacking "id" or "status"
        // throws JSONException and ends the scan with false, even if a later item would have
        // matched.
        try {
            JSONObject data = responseBody.getJSONObject("data");

            JSONArray items = data.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                // Example: items [{"id":"7","status":"error"},{"id":"7","status":"success"}] with
                // photo id "7" returns true at the second item.
                if (doesItemMatchPodImage(item, podImage) && isItemSuccessful(item)) {
                    return true;
                }
            }

        } catch (JSONException e) {
            CustomLog.w(LOG_TAG, "Could not parse responseJson as JSON from auto_post_files, request probably failed, returning false.");
        }

        return false;
    }

    /**
     * Does our postedPodImage.photoId match the response items id?
     */
    private boolean doesItemMatchPodImage(JSONObject item, ProcessedPodImage podImage) throws JSONException {
        return item.getString("id").equals(podImage.getPhotoId());
    }

    /**
     * Does our response item contain a return value of success?
     */
    private boolean isItemSuccessful(JSONObject item) throws JSONException {
        return item.getString("status").equals("success");
    }
}
