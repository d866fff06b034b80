package com.bravera.bravera.tasks;

import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.bravera.bravera.R;
import com.bravera.bravera.activities.CameraActivity;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.fragments.CameraFilterFragment;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.JavaScriptInterface;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Scans the reduced photo off the UI thread using four corner points. On success it opens
 * CameraFilterFragment with the key and relative corners; on failure it finishes the activity and
 * calls the web view's failure callback.
 */
public class CameraScanAsyncTask extends AsyncTask<Object, Void, String> {

    private static final String LOG_TAG = "CameraScanAsyncTask";

    private Map<Integer, PointF> points;
    private WeakReference<CameraActivity> cameraActivityReference;
    private int imageViewWidth;
    private int imageViewHeight;

    public CameraScanAsyncTask(Map<Integer, PointF> points, CameraActivity activityInstance, int imageViewWidth, int imageViewHeight) {
        // only retain a weak reference to the activity
        this.points = points;
        this.cameraActivityReference = new WeakReference<>(activityInstance);
        this.imageViewWidth = imageViewWidth;
        this.imageViewHeight = imageViewHeight;
    }

    /**
     * Returns null once the activity has been collected, so every caller checks before use.
     */
    private CameraActivity getCameraActivity() { return cameraActivityReference.get(); }

    @Override
    protected String doInBackground(Object... params) {
        String selectedKey = null;

        String podPhotosPath = Utilities.getStorageString("podPhotosPath");

        // Check if the photos path is set
        if(Utilities.stringIsEmpty(podPhotosPath)) {
            // If the podPhotosPath is empty, we can't continue
            return null;
        }

        CameraActivity cameraActivity = getCameraActivity();
        // A collected activity returns null, which onPostExecute handles as a failed scan.
        if(cameraActivity == null) { return null; }

        // reduced scanned filename and path
        String scannedReducedFilePath = podPhotosPath+cameraActivity.getBitmapKey()+"__reduced.jpg";
        // No separator is inserted, so podPhotosPath must already end with one. For example, a key
        // of "abc" gives podPhotosPath + "abc__scanned__reduced.jpg".
        String destinationPath = podPhotosPath+ cameraActivity.getBitmapKey()+"__scanned__reduced.jpg";

        if(createScannedImage(scannedReducedFilePath, destinationPath, this.points)) {
            CustomLog.d(LOG_TAG, "Successfully created scanned reduced image: "+destinationPath);
            // The key, not the path, is returned; null tells onPostExecute the scan failed.
            selectedKey = cameraActivity.getBitmapKey();
        } else {
            CustomLog.d(LOG_TAG, "Failed to create scanned reduced image!"+destinationPath);
        }

        return selectedKey;
    }

    @Override
    protected void onPostExecute(String selectedKey) {
        super.onPostExecute(selectedKey);

        CameraActivity cameraActivity = getCameraActivity();

        if(selectedKey == null) {

            // Scan call failed, send failure callback to client
            XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();
            JavaScriptInterface javaScriptInterface = xWalkViewActivity == null ? null : xWalkViewActivity.getJavaScriptInterface();
            // Finish the camera activity before sending the failure callback
            if(cameraActivity != null) {
                cameraActivity.finish();
            }
            // Send the failure callback with errorCode 0 while the web view exists
            if(javaScriptInterface != null) {
                javaScriptInterface.callJSInWebview(CameraActivity.JS_CALLBACK_ERROR);
            }
        } else {

            // Show next fragment in the camera activity

            if(cameraActivity != null) {

                // Translate rectangle coordinates which were relative to PhotoView
                // and convert them to relative coordinates which will work to crop
                // the full size, full resolution image
                float x0r = this.points.get(0).x / this.imageViewWidth;
                // Points must hold keys 0 to 3; a missing key makes get() return null and throws
                // here on the UI thread. These fractions must match those computed in
                // createScannedImage.
                float x1r = this.points.get(1).x / this.imageViewWidth;
                float x2r = this.points.get(2).x / this.imageViewWidth;
                float x3r = this.points.get(3).x / this.imageViewWidth;

                // View pixels become fractions of the view, e.g. y = 300 in a 1200-high view gives
                // 0.25. This is float division, so a zero width or height yields Infinity or NaN
                // instead of throwing.
                float y0r = this.points.get(0).y / this.imageViewHeight;
                float y1r = this.points.get(1).y / this.imageViewHeight;
                float y2r = this.points.get(2).y / this.imageViewHeight;
                float y3r = this.points.get(3).y / this.imageViewHeight;

                CameraFilterFragment cameraFilterFragment = new CameraFilterFragment();
                Bundle args = new Bundle();
                args.putString(CameraFilterFragment.SELECTED_KEY, selectedKey);
                // Bundle keys are 1-based while point keys are 0-based: point 0 goes to pointX1
                // and pointY1.
                args.putFloat(CameraFilterFragment.POINT_X1, x0r);
                args.putFloat(CameraFilterFragment.POINT_X2, x1r);
                args.putFloat(CameraFilterFragment.POINT_X3, x2r);
                args.putFloat(CameraFilterFragment.POINT_X4, x3r);
                args.putFloat(CameraFilterFragment.POINT_Y1, y0r);
                args.putFloat(CameraFilterFragment.POINT_Y2, y1r);
                args.putFloat(CameraFilterFragment.POINT_Y3, y2r);
                args.putFloat(CameraFilterFragment.POINT_Y4, y3r);
                cameraFilterFragment.setArguments(args);
                FragmentTransaction fragmentTransaction = cameraActivity.getSupportFragmentManager().beginTransaction();
                // The tag is Class.toString(), which carries a "class " prefix before the full
                // name, so any lookup by tag or back-stack name must build the string the same
                // way.
                fragmentTransaction.add(R.id.fragment_content, cameraFilterFragment, CameraFilterFragment.class.toString());
                // Make sure the transaction is added to the back stack
                fragmentTransaction.addToBackStack(CameraFilterFragment.class.toString());
                // Commit the transaction
                fragmentTransaction.commit();
            }
        }

    }

    // Create a new image by scanning, deskewing and cropping an existing image
    private boolean createScannedImage(String inputFilePath, String outputFilePath, Map<Integer, PointF> points) {
        boolean toReturn = false;

        // Translate rectangle coordinates which were relative to PhotoView
        // and convert them to relative coordinates which will work to crop
        // the full size, full resolution image
        float x0r = points.get(0).x / this.imageViewWidth;
        float x1r = points.get(1).x / this.imageViewWidth;
        float x2r = points.get(2).x / this.imageViewWidth;
        float x3r = points.get(3).x / this.imageViewWidth;

        float y0r = points.get(0).y / this.imageViewHeight;
        float y1r = points.get(1).y / this.imageViewHeight;
        float y2r = points.get(2).y / this.imageViewHeight;
        float y3r = points.get(3).y / this.imageViewHeight;

        CameraActivity cameraActivity = getCameraActivity();
        if(cameraActivity == null) { return false; }

        // Only a return of 1 counts as success; any other value reports failure.
        int superTransformationReturn = cameraActivity.superTransformation(inputFilePath, outputFilePath, x0r, y0r, x1r, y1r, x2r, y2r, x3r, y3r, 1f, 0f, CameraFilterFragment.FILTER_ORIGINAL, 0, 0, 0);
        if(superTransformationReturn == 1) {
            toReturn = true;
        } // else return false

        return toReturn;
    }

}
