package com.bravera.bravera.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.HTTPLoggingInterceptor;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.OnTaskCompletedInterface;

import java.io.File;
import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one URL into pathToStoreFile off the UI thread and reports success, the filename and
 * request details to the listener under callbackTag.
 */
public class FileDownloadAsyncTask extends AsyncTask<Object, Object, Boolean> {

    public static final String LOG_TAG = "DownloadFileAsyncTask";
    public boolean returnStatus = false;

    public Context mainContext;

    private OnTaskCompletedInterface listener;
    private String callbackTag;
    private String urlToDownload;
    private String pathToStoreFile;
    private String filenameToStoreIn;

    protected OkHttpClient client;
    protected Response response;

    // If set above 0, this Unix time in seconds will be stored as the last modified date on the file
    private long lastModified;

    public FileDownloadAsyncTask(Context context, OnTaskCompletedInterface listener, String callbackTag, String urlToDownload, String pathToStoreFile, String filenameToStoreIn) {

        this.mainContext = context;
        this.listener = listener;
        this.callbackTag = callbackTag;
        this.urlToDownload = urlToDownload;
        this.pathToStoreFile = pathToStoreFile;
        this.filenameToStoreIn = filenameToStoreIn;
        this.lastModified = 0;
        CustomLog.d(LOG_TAG, "FileDownloadAsyncTask initialised with context class: "+String.valueOf(context.getClass())+", urlToDownload: "+urlToDownload+", pathToStoreFile: "+pathToStoreFile+" and filenameToStoreIn: "+filenameToStoreIn);

    }

    // If set above 0, this Unix time in seconds will be stored as the last modified date on the file
    public void setLastModified(long lastModified) { this.lastModified = lastModified; }

    @Override
    protected Boolean doInBackground(Object... params) {
        CustomLog.d(LOG_TAG, "Inside doInBackground");

        try {
            // Setup the OkHttp client with an interceptor which will log requests and responses
            client = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new HTTPLoggingInterceptor())
                    .addNetworkInterceptor(new StethoInterceptor())
                    .build();

            Request.Builder requestBuilder = new Request.Builder();

            requestBuilder.url(urlToDownload);

            String userAgent = Utilities.getStorageString("userAgent");

            requestBuilder.header("User-Agent", userAgent);

            // We want to always use the network for this request regardless of cache settings
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);

            Request request = requestBuilder.build();

            response = client.newCall(request).execute();

            // Non-2xx responses become an exception so nothing is written and the task reports
            // false.
            if (!response.isSuccessful()) {
                throw new IOException("Unsuccessful response code " + response);
            }

            if (Utilities.stringIsEmpty(filenameToStoreIn)) {
                // If the filenameToStoreIn value is empty, we will first see if the server has provided
                // the filename in the content disposition header. If not, we will throw an error.

                String contentDisposition = response.header("Content-Disposition");
                filenameToStoreIn = contentDisposition;

                if (filenameToStoreIn != null && filenameToStoreIn.contains("=")) {
                    // The text after the first "=" is taken up to any next "=" or ";", without
                    // quotes or surrounding spaces, and getName() drops directory parts. For example,
                    // "attachment; filename=\"../x.pdf\"; size=3" becomes "x.pdf". A header ending in
                    // "=" has no element 1 after split, so this throws and the task reports false.
                    filenameToStoreIn = new File(filenameToStoreIn.split("=")[1].split(";")[0].replace("\"", "").trim()).getName();
                    // getName() leaves "." and "..", which would name the directory itself or its
                    // parent.
                    if (".".equals(filenameToStoreIn) || "..".equals(filenameToStoreIn)) {
                        throw new Exception("The server returned a filename in the content disposition header which is not a valid file name");
                    }
                    CustomLog.d(LOG_TAG, "Successfully parsed filename to write file to from the content disposition header: " + filenameToStoreIn);
                    CustomLog.d(LOG_TAG, "Found Content-Disposition header value: "+filenameToStoreIn);
                } else {
                    throw new Exception("filenameToStoreIn was empty and the server did not return a filename with expected format in the content disposition header");
                }

                // Reached when the value is only a path separator, e.g. "filename=/" gives an
                // empty name.
                if (Utilities.stringIsEmpty(filenameToStoreIn)) {
                    // If the provided url did not return a filename in the content disposition header
                    // throw an exception here
                    throw new Exception("filenameToStoreIn was empty and the server did not return a filename in the content disposition header");
                }
            }

            // Write the body of the response to a file
            File fileToSave = new File(pathToStoreFile, filenameToStoreIn);

            // Create the storage directory for the file if it doesn't exist
            boolean directoryCreated = fileToSave.getParentFile().mkdirs();
            // mkdirs() also returns false when the directory already exists, so false is only
            // logged; a real failure shows when the sink opens.
            if(directoryCreated) {
                CustomLog.d(LOG_TAG, "Created directories successfully for path: " +pathToStoreFile);
            } else {
                CustomLog.w(LOG_TAG, "Failed to create directories for path, or path may already have existed: " + pathToStoreFile);
            }
            // Any existing file with this name is overwritten, not appended to.
            try (BufferedSink sink = Okio.buffer(Okio.sink(fileToSave))) {
                sink.writeAll(response.body().source());
            } catch (IOException e) {
                // A partly written file would later pass for a complete download
                fileToSave.delete();
                throw e;
            }

            // Always check timestamp is set and above 0 before setting
            if(this.lastModified > 0) {
                CustomLog.d(LOG_TAG, "Setting last modified date of file to timestamp: " + this.lastModified);
                // Set after the sink is closed, because writing the file would update its
                // modification time again.
                fileToSave.setLastModified(this.lastModified * 1000L);
            }

            return true;

        } catch (Exception e) {

            CustomLog.exception(LOG_TAG, e);
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        CustomLog.d(LOG_TAG, "onPostExecute, response = "+response);

        JSONObject additionalData = new JSONObject();
        try {
            additionalData.put("urlToDownload", this.urlToDownload);
            additionalData.put("pathToStoreFile", this.pathToStoreFile);
            additionalData.put("filenameToStoreIn", this.filenameToStoreIn);
            // Sent as a string; "0" means no timestamp was applied.
            additionalData.put("lastModified", Long.toString(this.lastModified));
            CustomLog.d(LOG_TAG, "Successfully set additionalData");
        } catch (JSONException e) {

            CustomLog.w(LOG_TAG, "Failed to set additionalData!");
        }

        // filenameToStoreIn is the resolved name when the caller passed none. After an early
        // failure it may still be null or the raw header value.
        listener.onTaskCompleted(this, this.callbackTag, result, this.filenameToStoreIn, additionalData);

    }
}
