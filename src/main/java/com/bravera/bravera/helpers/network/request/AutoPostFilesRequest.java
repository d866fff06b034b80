/*
 * Uploads one proof-of-delivery image, with JSON metadata, as a multipart form POST to the
 * "postFiles" endpoint and wraps the reply in an AutoPostFilesResponse. postPodImage first checks
 * that the image file exists and holds data. postNullPodImage instead sends an empty image part
 * under a filename built from the photo id. Both paths run buildMetadata, then buildRequest, then
 * executeRequest, which loads the stored Driver for the bearer token and runs the call
 * synchronously. Failures come back as the declared checked exceptions, never as a null result.
 */
package com.bravera.bravera.helpers.network.request;

import com.bravera.bravera.data.model.Driver;
import com.bravera.bravera.data.model.ProcessedPodImage;
import com.bravera.bravera.exception.EmptyFileException;
import com.bravera.bravera.exception.JSONRequestException;
import com.bravera.bravera.exception.JSONResponseException;
import com.bravera.bravera.exception.ResponseException;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.network.response.AutoPostFilesResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoPostFilesRequest {
    private static final String LOG_TAG = "AutoPostFilesRequest";

    /**
     * Builds up and posts a request to the auto_post_files API
     */
    public AutoPostFilesResponse postPodImage(ProcessedPodImage podImage) throws FileNotFoundException, EmptyFileException, JSONRequestException, ResponseException, JSONResponseException {

        // The metadata is built before the existence check, so a JSON failure here is thrown ahead
        // of FileNotFoundException for a missing file.
        File file = getFileFromPodImage(podImage);
        String filename = file.getName();
        JSONArray metadataArray = buildMetadata(podImage, filename);

        if (!file.exists()) {
            throw new FileNotFoundException("File does not exist");
        }

        // A zero-length file is rejected rather than uploaded, because sending an empty part is
        // the job of postNullPodImage alone.
        if (file.length() == 0) {
            throw new EmptyFileException("File exists, but is empty");
        }

        RequestBody requestBody = buildRequest(metadataArray, filename, file);

        return executeRequest(requestBody);
    }

    /**
     * Skips any file checks and sends only the metadata plus an empty image/jpeg part; for
     * example, photo id "abc" yields the part filename "abc.jpg".
     */
    public AutoPostFilesResponse postNullPodImage(ProcessedPodImage podImage) throws JSONRequestException, ResponseException, JSONResponseException {
        String filename = generateFakeFilename(podImage);
        JSONArray metadataArray = buildMetadata(podImage, filename);
        RequestBody requestBody = buildRequest(metadataArray, filename, null);
        return executeRequest(requestBody);
    }


    /**
     * Abstracts away getting the image file of a podImage.
     */
    private File getFileFromPodImage(ProcessedPodImage podImage) throws FileNotFoundException {
        return podImage.getImageFile();
    }

    /**
     * Builds up metadata for our request
     */
    private JSONArray buildMetadata(ProcessedPodImage podImage, String filename) throws JSONRequestException {
        try {
            JSONObject metadata = new JSONObject();
            // The server's per-item "id" is compared with this photo id by AutoPostFilesResponse
            // to decide whether the upload succeeded.
            metadata.put("id", podImage.getPhotoId());

            JSONArray filenames = new JSONArray();
            filenames.put(filename);
            metadata.put("fileNames", filenames);
            metadata.put("type", "podCompletionFile");

            JSONObject podImageData = podImage.toJson();
            // The photo id already travels as the top-level "id", so it is dropped from the nested
            // copy of the image's own JSON.
            podImageData.remove("photoId");

            metadata.put("podCompletionFileData", podImageData);

            // The single metadata object is sent wrapped in a one-element array.
            JSONArray metadataArray = new JSONArray();
            metadataArray.put(metadata);

            return metadataArray;

        } catch(JSONException e) {
            CustomLog.e(LOG_TAG, String.format("Could not build metadata from podImage, podId %s", podImage.getPodId()));
            CustomLog.exception(LOG_TAG, e);
            // The pod id is logged for context, then the JSON failure is rethrown as the checked
            // request exception.
            throw new JSONRequestException(e);
        }
    }

    /**
     * Builds up our POST body
     */
    private RequestBody buildRequest(JSONArray metadata, String filename, File file) {
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("metadata", metadata.toString());

        // A null file is the postNullPodImage case; both branches use the form field "files[]",
        // the given filename and the image/jpeg type, and differ only in the bytes.
        if (file == null) {
            requestBuilder.addFormDataPart("files[]", filename, RequestBody.create(MediaType.parse("image/jpeg"), ByteString.EMPTY));
        } else {
            requestBuilder.addFormDataPart("files[]", filename, RequestBody.create(MediaType.parse("image/jpeg"), file));
        }

        return requestBuilder.build();
    }

    /**
     * Executes the request, and returns the API response, wrapped in a AutoPostFilesResponse
     */
    private AutoPostFilesResponse executeRequest(RequestBody requestBody) throws ResponseException, JSONResponseException {
        // The driver is read from the database on every call, and its token is sent as "Bearer
        // <token>".
        Driver driver = Driver.retrieveFromDatabase();

        Request request = new Request.Builder()
                .url(Utilities.getAPIHandlerURL("postFiles"))
                .header("Authorization", "Bearer " + driver.getToken())
                .header("User-Agent", Utilities.getStorageString("userAgent"))
                .post(requestBody)
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .build();

        try {
            // execute() blocks the calling thread until a response arrives or a 60-second timeout
            // passes; any IOException, including a timeout, becomes a ResponseException.
            Response response = client.newCall(request).execute();
            return new AutoPostFilesResponse(response);
        } catch (IOException e) {
            throw new ResponseException(e);
        }
    }

    private String generateFakeFilename(ProcessedPodImage podImage) {
        return String.format("%s.jpg", podImage.getPhotoId());
    }
}
