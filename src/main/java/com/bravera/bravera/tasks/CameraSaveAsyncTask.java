/*
 * Saves a captured photo in the background and then hands the result back to the camera screen or
 * the webview. The task expects params of a Bitmap, an Integer orientation, and a String key or
 * null, and it makes a new key when none is given. It rotates the bitmap to match the orientation,
 * stores a Base64 JPEG thumbnail under the key in "photoThumbnails", and writes the full JPEG to
 * the pod photos path. In document-scanner mode it also writes a reduced copy. On the UI thread,
 * onPostExecute either opens the scan fragment with the key or finishes the activity and reports
 * success or failure to the webview. Each failure path removes the thumbnail.
 */
package com.bravera.bravera.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.FragmentTransaction;

import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.R;
import com.bravera.bravera.activities.CameraActivity;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.fragments.CameraScanFragment;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class CameraSaveAsyncTask extends AsyncTask<Object, Void, String> {

    private final String LOG_TAG = "CameraSaveAsyncTask";
    /**
     * Size limit passed to resizeImageToFit for the reduced copy made in document-scanner mode.
     */
    private static final int REDUCED_MAX_SIZE = 1024;

    /**
     * Decides both whether a reduced copy is written and whether success opens the scan fragment
     * instead of finishing the activity.
     */
    private boolean isDocumentScanner;

    /**
     * A weak reference keeps the running task from holding the activity in memory, so every use
     * checks for null.
     */
    private WeakReference<CameraActivity> cameraActivityReference;

    /**
     * @param activityContext The activity context that instantiated the async task.
     */
    public CameraSaveAsyncTask(CameraActivity activityContext, boolean isDocumentScanner) {
        this.cameraActivityReference = new WeakReference<>(activityContext);
        this.isDocumentScanner = isDocumentScanner;
        CustomLog.d(LOG_TAG, "Created AsyncTask");
    }

    @Override
    protected String doInBackground(Object... params) {
        Bitmap bitmap;

        // params must hold at least three entries, or indexing throws
        // ArrayIndexOutOfBoundsException. A wrong type in any of them ends the task with null.
        if(!(params[0] instanceof Bitmap)) {
            CustomLog.d(LOG_TAG, "Argument 0 was not a Bitmap");
            return null;
        }
        if(!(params[1] instanceof Integer)) {
            CustomLog.d(LOG_TAG, "Argument 1 was not an Integer");
            return null;
        }
        // A null key is valid and means a new key is generated below.
        if(!(params[2] instanceof String) && params[2] != null) {
            CustomLog.d(LOG_TAG, "Argument 2 was not an String or null");
            return null;
        }

        String bitmapKey;

        CameraActivity cameraActivity = cameraActivityReference.get();
        Bitmap bmp = (Bitmap) params[0];
        Integer orientationWhenPhotoWasTaken = (Integer) params[1];
        Object bitmapKeyObject = params[2];

        if(bitmapKeyObject != null) { // if bitmapKey exists in params, use it
            bitmapKey = (String) bitmapKeyObject;
        } else { // else, create a new bitmapKey
            // The key combines a timestamp and a UUID. It is stored on the activity so that later
            // steps, such as CameraFilterAsyncTask reading getBitmapKey, use the same file names.
            bitmapKey = Utilities.currentUnixTimestamp() + "-" + Utilities.getUUID();
            if(cameraActivity != null) {
                cameraActivity.setBitmapKey(bitmapKey);
            }
        }

        // Landscape rotates by 90, reverse portrait by 180 and reverse landscape by -90. Any other
        // orientation keeps the bitmap as taken.
        if(orientationWhenPhotoWasTaken == CameraActivity.ORIENTATION_LANDSCAPE || orientationWhenPhotoWasTaken == CameraActivity.ORIENTATION_REVERSE_LANDSCAPE || orientationWhenPhotoWasTaken == CameraActivity.ORIENTATION_REVERSE_PORTRAIT) {
            Matrix cameraMatrix = new Matrix();
            if (orientationWhenPhotoWasTaken == CameraActivity.ORIENTATION_LANDSCAPE) {
                cameraMatrix.postRotate(90);
            } else if(orientationWhenPhotoWasTaken == CameraActivity.ORIENTATION_REVERSE_PORTRAIT) {
                cameraMatrix.postRotate(180);
            } else {
                cameraMatrix.postRotate(-90);
            }
            try {
                // A recycled bitmap cannot be copied, so it passes through unchanged, and the
                // recycled check before the thumbnail then fails the task.
                if(!bmp.isRecycled()) {
                    bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), cameraMatrix, true);
                } else {
                    bitmap = bmp;
                }
            } catch(RuntimeException e) {
                CustomLog.d(LOG_TAG, "Runtime Exception while creating rotated bitmap: " + e.getMessage());
                return null;
            }
        } else {
            bitmap = bmp;
        }

        String thumbnailData;
        int thumbnailMaxWidth,
            thumbnailMaxHeight,
            bitmapCompressQuality,
            thumbnailCompressQuality;

        // When the activity has already been collected, the class defaults stand in for its
        // quality and thumbnail settings.
        if(cameraActivity != null) {
            bitmapCompressQuality = cameraActivity.getBitmapQuality();
            thumbnailMaxWidth = cameraActivity.getThumbnailWidth();
            thumbnailMaxHeight = cameraActivity.getThumbnailHeight();
            thumbnailCompressQuality = cameraActivity.getThumbnailQuality();
        } else {
            bitmapCompressQuality = CameraActivity.BITMAP_QUALITY_DEFAULT;
            thumbnailMaxWidth = CameraActivity.THUMBNAIL_WIDTH_DEFAULT;
            thumbnailMaxHeight = CameraActivity.THUMBNAIL_HEIGHT_DEFAULT;
            thumbnailCompressQuality = CameraActivity.THUMBNAIL_QUALITY_DEFAULT;
        }

        Bitmap bitmapThumbnail;

        // The thumbnail is stored before the full image is written, so each later failure must
        // remove it again. The catch block below does this for every thrown IOException.
        try {
            if (bitmap.isRecycled()) {
                throw new IOException("IOException: Trying to use a recycled bitmap while creating thumbnail.");
            }
            bitmapThumbnail = ThumbnailUtils.extractThumbnail(bitmap, thumbnailMaxWidth, thumbnailMaxHeight);

            ByteArrayOutputStream baosThumbnail = new ByteArrayOutputStream();

            if (bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, thumbnailCompressQuality, baosThumbnail)) {
                thumbnailData = Base64.encodeToString(baosThumbnail.toByteArray(), Base64.DEFAULT);
            } else {
                throw new IOException("IOException: Failed to compress thumbnail.");
            }

            if(thumbnailData.length() > 0) {
                Utilities.setLocalStorageItem(bitmapKey, "photoThumbnails", thumbnailData);
            } else {
                throw new IOException("IOException: Unexpected length of thumbnail.");
            }

            String podPhotoPath = Utilities.getStorageString("podPhotosPath");
            // This early return skips the catch block, so the thumbnail is removed here
            // explicitly.
            if(Utilities.stringIsEmpty(podPhotoPath)) { // if podPhotoPath does not exist or is empty, fail this step
                Utilities.removeLocalStorageItem(bitmapKey, "photoThumbnails");
                return null;
            }

            String filePath = podPhotoPath + bitmapKey + ".jpg";

            CustomLog.d(LOG_TAG, "Storing image in file path: " + filePath);

            File f = new File(filePath);

            // If the file already exists, the FileOutputStream below truncates it and writes over
            // it.
            f.createNewFile();

            FileOutputStream fos;

            fos = new FileOutputStream(f);
            // The bitmap is checked again just before compressing because the file was only just
            // opened. The partial file is deleted before failing.
            if(bitmap.isRecycled()) {
                fos.close();
                f.delete();
                throw new IOException("IOException: Trying to use a recycled bitmap while compressing.");
            }
            // A failed compress closes the stream and deletes the partly written file, so no
            // broken JPEG stays under this key.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, bitmapCompressQuality, fos)) {
                fos.close();
                f.delete();
                Utilities.removeLocalStorageItem(bitmapKey, "photoThumbnails"); // remove thumbnail that was just created if failed to generate the bitmap
                throw new IOException("IOException: Failed to compress image.");
            }
            fos.close();

            // A file that is empty after a reported successful compress is still treated as a
            // failure.
            if (f.length() <= 0) {
                Utilities.removeLocalStorageItem(bitmapKey, "photoThumbnails"); // remove thumbnail that was just created if failed to generate the bitmap
                throw new IOException("IOException: Unexpected length of file.");
            } else {
                CustomLog.d(LOG_TAG, "Successfully stored bitmap");
            }

            if(this.isDocumentScanner) {
                // The "__reduced.jpg" name matches the file that CameraFilterAsyncTask deletes
                // after its transformation.
                File f2 = new File(podPhotoPath + bitmapKey + "__reduced.jpg");
                CustomLog.d(LOG_TAG, "Storing a reduced version of the bitmap in location. " + f2.getPath());

                if(cameraActivity != null) {
                    cameraActivity.resizeImageToFit(f.getPath(), f2.getPath(), REDUCED_MAX_SIZE);
                } else {
                    // Without the activity there is no resizer, and the thrown IOException also
                    // removes the thumbnail in the catch below.
                    throw new IOException("Exception: CameraActivity was not found. Could not call cameraActivity.resizeImageToFit()");
                }

                CustomLog.d(LOG_TAG, "Successfully stored reduced bitmap");
            }
        } catch(IOException e) {
            Utilities.removeLocalStorageItem(bitmapKey, "photoThumbnails");
            CustomLog.d(LOG_TAG, "IOException while creating file: " + e.getMessage());
            return null;
        }

        return bitmapKey;
    }

    @Override
    protected void onPostExecute(String bitmapKey) {
        CustomLog.i(LOG_TAG, "onPostExecute called");
        // On failure, the activity is finished and the webview gets the error callback only if the
        // activity still exists.
        if(bitmapKey == null) {
            CustomLog.d(LOG_TAG, "Failed to save file. Attempting to finish activity and resume xWalk. That way the user knows something has gone wrong.");
            Activity cameraActivity = cameraActivityReference.get();
            if(cameraActivity != null) {
                cameraActivity.finish();
                runJSOrRestartWebViewActivity(CameraActivity.JS_CALLBACK_ERROR);
            }
        } else {
            CustomLog.d(LOG_TAG, "Successfully saved file.");
            CameraActivity cameraActivity = cameraActivityReference.get();
            if (cameraActivity != null) {
                // The save-button flag is cleared before either success path.
                cameraActivity.setSavePhotoBtnPressed(false);
                // The scan fragment gets the key through SELECTED_KEY and is put on the back
                // stack, so pressing back removes it and returns to the camera.
                if(this.isDocumentScanner) { //if document scanner true, start document scan fragment
                    CustomLog.d(LOG_TAG, "Will now attempt to scan document.");
                    CameraScanFragment cameraScanFragment = new CameraScanFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString(CameraScanFragment.SELECTED_KEY, bitmapKey);
                    cameraScanFragment.setArguments(bundle);

                    FragmentTransaction transaction = cameraActivity.getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_content, cameraScanFragment, CameraScanFragment.class.toString());
                    transaction.addToBackStack(CameraScanFragment.class.toString());
                    transaction.commit();
                } else {
                    CustomLog.d(LOG_TAG, "Attempting to finish activity and resume xWalk");
                    cameraActivity.finish();
                    // The success callback is a format string that takes the key as its argument.
                    runJSOrRestartWebViewActivity(String.format(CameraActivity.JS_CALLBACK_SUCCESS, bitmapKey));
                }
            }
        }
    }

    /**
     * If the webview activity is gone, it is restarted instead, and the JavaScript string is not
     * run.
     */
    private void runJSOrRestartWebViewActivity(String JSString) {
        XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();
        if(xWalkViewActivity == null) {
            CustomLog.w(LOG_TAG, "Unable to run JS as XWalkViewActivity is null, restarting it");
            BraveRaApplication braveRaApplication = BraveRaApplication.getInstance();
            if(braveRaApplication != null) {
                braveRaApplication.restartWebViewActivity();
            }
        } else {
            xWalkViewActivity.getJavaScriptInterface().callJSInWebview(JSString);
        }
    }
}
