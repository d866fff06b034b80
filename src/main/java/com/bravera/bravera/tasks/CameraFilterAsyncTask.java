package com.bravera.bravera.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Base64;

import com.bravera.bravera.activities.CameraActivity;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.JavaScriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Applies superTransformation to the saved photo in place and regenerates its thumbnail. Returns
 * the bitmap key on success, or null on any failure.
 */
public class CameraFilterAsyncTask extends AsyncTask<Object, Void, String> {

    private static final String LOG_TAG = "CameraFilterAsyncTask";

    /**
     * Held weakly so the task does not keep a finished activity alive; every read must handle
     * null.
     */
    private WeakReference<CameraActivity> cameraActivityReference;

    /**
     * Crop points stay 0 unless setPoints is called before execute.
     */
    private float pointX1, pointX2, pointX3, pointX4, pointY1, pointY2, pointY3, pointY4, magicColorAlpha, magicColorBeta;

    /**
     * Block size and C stay 0 unless setBlackAndWhiteSettings is called before execute.
     */
    private int filter, blackAndWhiteBlockSize, blackAndWhiteC, orientation;

    /**
     * @param activityContext The activity context that instantiated the async task.
     * @param filter The filter to apply.
     * @param orientation The screen orientation when the picture was taken. Used to correct any rotation issues for the bitmap.
     */
    public CameraFilterAsyncTask(CameraActivity activityContext, int filter, int orientation) {
        this.cameraActivityReference = new WeakReference<>(activityContext);
        this.filter = filter;
        this.orientation = orientation;
        // Fixed defaults; this class has no setter for alpha or beta.
        this.magicColorAlpha = 1.0f;
        this.magicColorBeta = 0f;
    }

    /**
     * @param blockSize The black and white block size.
     * @param c The black and white C value.
     */
    public void setBlackAndWhiteSettings(int blockSize, int c) {
        this.blackAndWhiteBlockSize = blockSize;
        this.blackAndWhiteC = c;
    }

    /**
     * @param topLeftX Represents the top left X position of the document scanner crop area.
     * @param topRightX Represents the top right X position of the document scanner crop area.
     * @param bottomLeftX Represents the bottom left X position of the document scanner crop area.
     * @param bottomRightX Represents the bottom right X position of the document scanner crop area.
     *
     * @param topLeftY Represents the top left Y position of the document scanner crop area.
     * @param topRightY Represents the top right Y position of the document scanner crop area.
     * @param bottomLeftY Represents the bottom left Y position of the document scanner crop area.
     * @param bottomRightY Represents the bottom right Y position of the document scanner crop area.
     */
    public void setPoints(float topLeftX, float topRightX, float bottomLeftX, float bottomRightX, float topLeftY, float topRightY, float bottomLeftY, float bottomRightY) {
        this.pointX1 = topLeftX;
        this.pointX2 = topRightX;
        this.pointX3 = bottomLeftX;
        this.pointX4 = bottomRightX;
        this.pointY1 = topLeftY;
        this.pointY2 = topRightY;
        this.pointY3 = bottomLeftY;
        this.pointY4 = bottomRightY;
    }

    private CameraActivity getCameraActivity() {
        return cameraActivityReference.get();
    }

    private float getMagicColorAlpha() {
        return this.magicColorAlpha;
    }

    private float getMagicColorBeta() {
        return this.magicColorBeta;
    }

    private int getFilter() {
        return this.filter;
    }

    private int getBlackAndWhiteBlockSize() {
        return this.blackAndWhiteBlockSize;
    }

    private int getBlackAndWhiteC() {
        return this.blackAndWhiteC;
    }

    private int getOrientation() {
        return this.orientation;
    }

    @Override
    protected String doInBackground(Object... params) {
        CameraActivity activityContext = this.getCameraActivity();

        // With the activity gone nothing is processed. onPostExecute then reports nothing, because
        // it also finds the activity null.
        if(activityContext == null) {
            return null;
        }

        // retrieve the bitmap key
        String bitmapKey = activityContext.getBitmapKey();

        String podPhotoPath = Utilities.getStorageString("podPhotosPath");
        if(Utilities.stringIsEmpty(podPhotoPath)) { // if podPhotoPath does not exist or is empty, fail this step
            return null;
        }

        // The source and destination passed to superTransformation are this same path, so the
        // photo is overwritten.
        String file = podPhotoPath + bitmapKey + ".jpg";
        String to_reduced_scanned = podPhotoPath + bitmapKey + "__scanned__reduced.jpg";
        String to_reduced = podPhotoPath + bitmapKey + "__reduced.jpg";

        String thumbnailData;

        try {
            CustomLog.d(LOG_TAG, "Applying super transformation on images with parameters:");
            // Perform image transformation
            boolean succ = (activityContext.superTransformation(file, file,
                    this.pointX1, this.pointY1,
                    this.pointX2, this.pointY2,
                    this.pointX3, this.pointY3,
                    this.pointX4, this.pointY4,
                    this.getMagicColorAlpha(), this.getMagicColorBeta(),
                    this.getFilter(),
                    this.getBlackAndWhiteBlockSize(), this.getBlackAndWhiteC(),
                    this.getOrientation()) == 1);

            CustomLog.d(LOG_TAG, "File processed. Now deleting files...");
            File to_reduced_scanned_file = new File(to_reduced_scanned);
            File to_reduced_file = new File(to_reduced);
            // The intermediates are deleted before the success check, so they are removed even
            // when the transformation fails. The delete results are ignored.
            to_reduced_scanned_file.delete();
            to_reduced_file.delete();
            if(!succ) {
                throw new IOException("Failed to apply transformation");
            }

            int thumbnailMaxWidth = activityContext.getThumbnailWidth();
            int thumbnailMaxHeight = activityContext.getThumbnailHeight();
            int thumbnailCompressQuality = activityContext.getThumbnailQuality();

            // Create thumbnail
            CustomLog.d(LOG_TAG, "Generating thumbnail");

            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions and returns no bitmap. An undecodable file
            // leaves outWidth and outHeight at -1.
            options.inJustDecodeBounds = true;
            Bitmap bitmapThumnail = BitmapFactory.decodeFile(file, options);
            if (options.outWidth != -1 && options.outHeight != -1) {

                // Ends up as the longer side of the image.
                int longerSide = options.outHeight;
                if(options.outHeight > options.outWidth) {
                    longerSide = options.outHeight;
                } else {
                    longerSide = options.outWidth;
                }

                options = new BitmapFactory.Options();
                // Example: a longer side of 4000 with a 100x100 thumbnail gives 4000 / 100 = 40,
                // rounded down to a sample size of 32, so the decoded longer side is not smaller
                // than the thumbnail's. An image smaller than the thumbnail gives 0, which the
                // decoder treats as 1.
                options.inSampleSize = this.getNearestPowerOfTwo(longerSide / Math.max(thumbnailMaxWidth, thumbnailMaxHeight));

                CustomLog.d(LOG_TAG, "original size: " + longerSide);
                CustomLog.d(LOG_TAG, "thumbnail size: " + Math.max(thumbnailMaxWidth, thumbnailMaxHeight));
                CustomLog.d(LOG_TAG, "bitmap scaling ratio: " + (longerSide / Math.max(thumbnailMaxWidth, thumbnailMaxHeight)));
                CustomLog.d(LOG_TAG, "Sample Size: " + this.getNearestPowerOfTwo(longerSide / Math.max(thumbnailMaxWidth, thumbnailMaxHeight)));

                bitmapThumnail = BitmapFactory.decodeFile(file, options);
                // Centre-crops and scales to exactly the requested width and height.
                bitmapThumnail = ThumbnailUtils.extractThumbnail(bitmapThumnail, thumbnailMaxWidth, thumbnailMaxHeight);

                ByteArrayOutputStream baosThumbnail = new ByteArrayOutputStream();

                if (bitmapThumnail.compress(Bitmap.CompressFormat.JPEG, thumbnailCompressQuality, baosThumbnail)) {
                    thumbnailData = Base64.encodeToString(baosThumbnail.toByteArray(), Base64.DEFAULT);
                } else {
                    throw new IOException("Failed to compress thumbnail.");
                }

                if (thumbnailData.length() > 0) {
                    Utilities.setLocalStorageItem(bitmapKey, "photoThumbnails", thumbnailData);

                    CustomLog.d(LOG_TAG, "Set photo thumbnail.");
                } else {
                    throw new IOException("Unexpected length of thumbnail.");
                }
            } else {
                throw new IOException("Failed to compress thumbnail. bounds are invalid: outWidth=" + options.outWidth + ", outHeight=" + options.outHeight);
            }

            return bitmapKey;
        } catch(IOException e) {
            // Only IOException is caught here; runtime exceptions are not.
            CustomLog.d(LOG_TAG, "Exception thrown: " + e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String bitmapKey) {
        XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();
        JavaScriptInterface javaScriptInterface = xWalkViewActivity == null ? null : xWalkViewActivity.getJavaScriptInterface();
        CameraActivity activityContext = getCameraActivity();
        // Success and failure are reported to the webview only while the camera activity and the
        // webview still exist.
        if(bitmapKey == null) {
            CustomLog.d(LOG_TAG, "Failed to save file. Attempting to finish activity and resume xWalk. That way the user knows something has gone wrong.");
            if(activityContext != null) {
                activityContext.finish();
                if(javaScriptInterface != null) {
                    javaScriptInterface.callJSInWebview(CameraActivity.JS_CALLBACK_ERROR);
                }
            }
        } else {
            if(activityContext != null) {
                CustomLog.d(LOG_TAG, "Attempting to finish activity and resume xWalk");
                activityContext.finish();
                if(javaScriptInterface != null) {
                    javaScriptInterface.callJSInWebview(String.format(CameraActivity.JS_CALLBACK_SUCCESS, bitmapKey));
                }
            }
        }
    }

    /**
     * Calculate the power of 2 less than or equal to x. Return x if it's already a power of 2.
     *
     * @param x The value to test
     * @return Power of 2, less or equal to x
     */
    private int getNearestPowerOfTwo(final int x) {
        // Copies the highest set bit into every lower bit, then adds 1, and halves a result above
        // x. For example, 40 becomes 39, which is 100111, then 111111 = 63, then 64, halved to 32.
        // An input of 64 stays 64, and 0 gives -1, then 0.
        int r = x - 1;
        r |= (r >> 1);
        r |= (r >> 2);
        r |= (r >> 4);
        r |= (r >> 8);
        r |= (r >> 16);
        return r + 1 > x ? (r + 1) / 2 : r + 1;
    }
}
