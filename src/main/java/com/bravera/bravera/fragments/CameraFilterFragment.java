/*
 * Shows a reduced copy of a scanned page and lets the user preview it as original, gray or
 * black-and-white, or turn it in quarter steps. On Done, it hands the chosen settings to a
 * background task that processes the full image. init wires only the buttons the activity enables,
 * decodes the thumbnail into original, and applies the activity's initial filter by simulating a
 * click. Every filter listener builds a new transformed bitmap from original, and all of them
 * check two shared flags that drop clicks while one is running or after Done or back. Rotation
 * only changes the image view's matrix; the quarter-turn count, filter, threshold level and corner
 * points reach the image only when Done starts CameraFilterAsyncTask.
 */
package com.bravera.bravera.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.bravera.bravera.R;
import com.bravera.bravera.activities.CameraActivity;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.JavaScriptInterface;
import com.bravera.bravera.tasks.CameraFilterAsyncTask;

import java.io.File;

/**
 * This fragment allows the user to apply a filter to a scanned image and
 * manipulate the filter through its settings (threshold): The fragment also allows the user to
 * rotate the thumbnail image by 90-degrees
 */
public class CameraFilterFragment extends Fragment {

    private static final String LOG_TAG = "CameraFilterFragment";

    /**
     * Argument keys for the x and y coordinates of the four corner points. The Done listener reads
     * them as floats and forwards them to the filter task.
     */
    public static final String POINT_X1 = "pointX1";
    public static final String POINT_X2 = "pointX2";
    public static final String POINT_X3 = "pointX3";
    public static final String POINT_X4 = "pointX4";
    public static final String POINT_Y1 = "pointY1";
    public static final String POINT_Y2 = "pointY2";
    public static final String POINT_Y3 = "pointY3";
    public static final String POINT_Y4 = "pointY4";
    /**
     * Argument key for the photo key used to build every file name this fragment reads or deletes
     * under the stored photos path.
     */
    public static final String SELECTED_KEY = "selectedKey";

    /**
     * Filter ids, matched against the activity's initial filter and sent to the task as the chosen
     * filter.
     */
    public static final int FILTER_ORIGINAL = 1;
    public static final int FILTER_GRAY_MODE = 2;
    public static final int FILTER_BLACK_AND_WHITE = 3;
    /**
     * Threshold levels picked by the three threshold buttons. They share the numbers 1 to 3 with
     * the filter ids but are a separate scale.
     */
    public static final int FILTER_LOW_THRESHOLD = 1;
    public static final int FILTER_MIDDLE_THRESHOLD = 2;
    public static final int FILTER_HIGH_THRESHOLD = 3;

    private View view;
    private LinearLayout thresholdOptionBar;
    private Button originalButton;
    private Button grayModeButton;
    private Button blackAndWhiteButton;
    private ImageButton lowThresholdButton;
    private ImageButton middleThresholdButton;
    private ImageButton highThresholdButton;

    /**
     * Decoded reduced scanned image. Every filter starts from it, so it is kept until Done or
     * back; transformed holds the latest filtered copy and is replaced on each filter click.
     */
    private Bitmap original;
    private Bitmap transformed;
    private ImageView scannedImageView;
    /**
     * Size of the bitmap last set on the view, used by updateOrientation to fit it inside the
     * view.
     */
    private int scannedImageWidth;
    private int scannedImageHeight;
    /**
     * Filter currently chosen; the Done listener sends it to the task.
     */
    private int filter = FILTER_BLACK_AND_WHITE;

    /**
     * filterButtonPressed drops filter and threshold clicks while one is being handled.
     * doneButtonPressed, set by Done or by back, drops every later filter click.
     */
    private boolean filterButtonPressed = false;
    private boolean doneButtonPressed = false;
    /**
     * Number of clockwise quarter turns, from 0 to 3.
     */
    private int orientation = 0;

    /**
     * Threshold values passed to the black-and-white conversion for the low, middle and high
     * levels.
     */
    public static final int FILTER_BLACK_AND_WHITE_LOW_THRESHOLD_VALUE = 3;
    public static final int FILTER_BLACK_AND_WHITE_MIDDLE_THRESHOLD_VALUE = 10;
    public static final int FILTER_BLACK_AND_WHITE_HIGH_THRESHOLD_VALUE = 17;
    /**
     * Holds a level from 1 to 3, not a threshold value; the listeners map it to a value through
     * the constants above.
     */
    private int blackAndWhiteThreshold = FILTER_MIDDLE_THRESHOLD;
    /**
     * Odd block sizes for black-and-white: the first is for the full scanned image the task
     * processes, the second for the thumbnail preview.
     */
    private int blackAndWhiteBlockSizeScannedImage;
    private int blackAndWhiteBlockSizeReducedImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.camera_filter_fragment_layout, null);
        init();
        return view;
    }

    /**
     * Must run after view is inflated, since it looks up every control there, and it requires the
     * hosting activity to be a CameraActivity.
     */
    private void init(){
        // Giving the root view focus lets its key listener receive the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acts only on key release, so one press is handled once.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // User Pressed back button, delete reduced scanned image file
                    String reducedFilePath = Utilities.getStorageString("podPhotosPath");
                    if (!Utilities.stringIsEmpty(reducedFilePath)) {
                        String selectedKey = getArguments().getString(SELECTED_KEY);
                        File file = new File(reducedFilePath + selectedKey + "__scanned__reduced.jpg");
                        // Removes the thumbnail file whenever back is pressed; the result of
                        // delete is ignored.
                        file.delete();
                    }

                    // The flag stops this from recycling bitmaps that Done has already released,
                    // and setting it here blocks any later filter click from using them.
                    if (!doneButtonPressed) {
                        // The view drops the bitmap before it is recycled, so it is not drawn
                        // again.
                        scannedImageView.setImageBitmap(null);
                        if (original != null) {
                            original.recycle();
                            original = null;
                        }
                        if (transformed != null) {
                            transformed.recycle();
                            transformed = null;
                        }

                        CustomLog.d(LOG_TAG, "Back button pressed up");

                        doneButtonPressed = true;
                    }
                }

                // Returning false leaves the event unconsumed, so the activity still handles back
                // itself.
                return false;
            }
        });

        // Computed before any filter click, because the black-and-white listener reads the
        // thumbnail block size.
        calculateBlockSizesForBlackAndWhite();

        CameraActivity mActivity = (CameraActivity)getActivity();

        LinearLayout topBarLayout = view.findViewById(R.id.topBar);
        thresholdOptionBar = view.findViewById(R.id.thresholdOptionBar);
        scannedImageView = view.findViewById(R.id.scannedImage);
        originalButton = view.findViewById(R.id.original);

        // Each button is wired only when the activity enables it; a hidden button gets no
        // listener.
        if (mActivity.getFilterShowOriginalButton()) {
            originalButton.setOnClickListener(new OriginalButtonClickListener());
        } else {
            originalButton.setVisibility(View.GONE);
        }

        grayModeButton = view.findViewById(R.id.grayMode);

        if (mActivity.getFilterShowGrayModeButton()) {
            grayModeButton.setOnClickListener(new GrayButtonClickListener());
        } else {
            grayModeButton.setVisibility(View.GONE);
        }

        blackAndWhiteButton = view.findViewById(R.id.blackAndwWhiteMode);

        // The threshold buttons are looked up only in this branch, so they stay null when
        // black-and-white is disabled; updateThreshold is reached only through their listeners.
        if (mActivity.getFilterShowBlackAndWhiteButton()) {
            blackAndWhiteButton.setOnClickListener(new BlackAndWhiteButtonClickListener());
            lowThresholdButton = view.findViewById(R.id.lowThreshold);
            lowThresholdButton.setOnClickListener(new LowThresholdButtonClickListener());
            middleThresholdButton = view.findViewById(R.id.middleThreshold);
            middleThresholdButton.setOnClickListener(new MiddleThresholdButtonClickListener());
            highThresholdButton = view.findViewById(R.id.highThreshold);
            highThresholdButton.setOnClickListener(new HighThresholdButtonClickListener());
        } else {
            blackAndWhiteButton.setVisibility(View.GONE);
        }

        Button rotateRightButton = view.findViewById(R.id.rotateRight);

        if (mActivity.getFilterShowRotateButton()) {
            rotateRightButton.setOnClickListener(new RotateRightClickListener());
        } else {
            rotateRightButton.setVisibility(View.GONE);
        }

        // everything's in place now so change things straight up before
        // image processing stuff disturbs the UI
        mActivity.dismissDialog();
        topBarLayout.setVisibility(View.INVISIBLE);
        scannedImageView.setVisibility(View.INVISIBLE);
        // getBitmap also stores the decoded bitmap in original, which every filter listener starts
        // from. Without it the activity is already finishing, so nothing more is set up.
        Bitmap scannedImage = getBitmap();
        if (scannedImage == null) {
            return;
        }
        setScannedImage(scannedImage);
        // The initial filter is applied by clicking its button, so it runs the same listener as a
        // user tap. If that button is hidden, the thumbnail stays unfiltered, as it does for
        // FILTER_ORIGINAL.
        switch (mActivity.getFilterInitial()) {
            case FILTER_GRAY_MODE:
                if (mActivity.getFilterShowGrayModeButton()) {
                    grayModeButton.performClick();
                }
                break;
            case FILTER_BLACK_AND_WHITE:
                if (mActivity.getFilterShowBlackAndWhiteButton()) {
                    blackAndWhiteButton.performClick();
                }
                break;
            case FILTER_ORIGINAL:
            default:
                // Do Nothing.
        }

        // Shown again only after the initial filter has been applied.
        scannedImageView.setVisibility(View.VISIBLE);
        topBarLayout.setVisibility(View.VISIBLE);

        Button backButton = view.findViewById(R.id.filterBackButton);
        backButton.setOnClickListener(new BackButtonClickListener());

        Button doneButton = view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new DoneButtonClickListener());
    }

    /**
     * Decodes the reduced scanned thumbnail into original and returns it. It returns null with no
     * other step when no photos path is stored. When decoding fails, it finishes the activity and,
     * if a web view activity with a JavaScript interface exists, sends it the camera error
     * callback.
     */
    private Bitmap getBitmap(){
        String selectedKey = getArguments().getString(SELECTED_KEY);
        CameraActivity mActivity = (CameraActivity)getActivity();
        String photoPath = Utilities.getStorageString("podPhotosPath");
        if(!Utilities.stringIsEmpty(photoPath)) {
            String imageFileName = photoPath + selectedKey + "__scanned__reduced.jpg";
            original = BitmapFactory.decodeFile(imageFileName);
            if(original == null) {
                XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();
                JavaScriptInterface jsInterface = xWalkViewActivity == null ? null : xWalkViewActivity.getJavaScriptInterface();
                mActivity.finish();
                if (jsInterface != null) {
                    jsInterface.callJSInWebview(CameraActivity.JS_CALLBACK_ERROR);
                }
                return null;
            } else {
                return original;
            }
        }

        return null;
    }

    /**
     * Sets the scannedImage to be processed
     */
    public void setScannedImage(Bitmap bitmap){
        // Hidden until updateOrientation has fitted the new bitmap, so it never appears with the
        // old matrix.
        scannedImageView.setVisibility(View.INVISIBLE);

        scannedImageWidth = bitmap.getWidth();
        scannedImageHeight = bitmap.getHeight();

        scannedImageView.setImageBitmap(bitmap);
        // Posted to the view's queue so the matrix is computed on a later pass, when the view's
        // width and height reflect its layout.
        scannedImageView.post(new Runnable() {
            @Override
            public void run() {
                updateOrientation();
            }
        });
    }

    /**
     * Fits the bitmap inside the view at the current quarter turn and centres it by setting the
     * image matrix rather than rotating pixels, then dismisses the progress dialog.
     */
    private void updateOrientation() {
        scannedImageView.setVisibility(View.VISIBLE);
        CustomLog.d(LOG_TAG, "Orientation Value: " + orientation);
        float degrees = 0.0f;
        Matrix m = new Matrix();
        float srcWidth = scannedImageWidth;
        float srcHeight = scannedImageHeight;
        float bitmapWidth;
        float bitmapHeight;
        float dstWidth = scannedImageView.getWidth();
        float dstHeight = scannedImageView.getHeight();
        // At 90 and 270 degrees width and height swap, because that is the turned image's shape on
        // screen.
        switch (orientation) {
            case 1:
                degrees = 90.0f;
                bitmapWidth = srcHeight;
                bitmapHeight = srcWidth;
                break;
            case 2:
                degrees = 180.0f;
                bitmapWidth = srcWidth;
                bitmapHeight = srcHeight;
                break;
            case 3:
                degrees = 270.0f;
                bitmapWidth = srcHeight;
                bitmapHeight = srcWidth;
                break;
            case 0:
            default:
                bitmapWidth = srcWidth;
                bitmapHeight = srcHeight;
        }

        float sx;
        float sy;
        // Fits the turned size into the view while keeping its aspect ratio: a view relatively
        // wider than the image is filled in height, otherwise in width. Example: a 1000x2000 view
        // and an 800x600 bitmap at one quarter turn give a turned size of 600x800. Since 0.5 is
        // not above 0.75, sx=1000 and sy=800*1000/600≈1333, a uniform factor of about 1.667.
        if ((dstWidth / dstHeight) > (bitmapWidth / bitmapHeight)) {
            sx = bitmapWidth * dstHeight / bitmapHeight;
            sy = dstHeight;
        } else {
            sx = dstWidth;
            sy = bitmapHeight * dstWidth / bitmapWidth;
        }
        // The order matters: the untouched bitmap is first centred in the view, then scaled and
        // rotated about the view centre, so it stays centred. In the example the shift is (100,
        // 700), the 800x600 image grows to about 1333x1000, and the turn leaves it 1000 wide and
        // 1333 tall.
        m.postTranslate((dstWidth - srcWidth) / 2, (dstHeight - srcHeight) / 2);
        m.postScale(sx / bitmapWidth, sy / bitmapHeight, dstWidth / 2, dstHeight / 2);
        m.postRotate(degrees, dstWidth / 2, dstHeight / 2);
        scannedImageView.setImageMatrix(m);
        ((CameraActivity)getActivity()).dismissDialog();
    }

    /**
     * Updates the threshold for the specified filter
     */
    public void updateThreshold(int filter, int threshold){
        // Stores the level only when black-and-white is the current filter, highlights the chosen
        // level's button and resets the other two, then reapplies black-and-white with a simulated
        // click.
        CustomLog.d(LOG_TAG, "Changing the threshold");
        if(!filterButtonPressed && !doneButtonPressed) {
            filterButtonPressed = true;
            if(filter == FILTER_BLACK_AND_WHITE)
                blackAndWhiteThreshold = threshold;
            switch(threshold){
                case FILTER_LOW_THRESHOLD:
                    lowThresholdButton.setBackgroundColor(0xcc555555);
                    middleThresholdButton.setBackgroundColor(0xcc000000);
                    highThresholdButton.setBackgroundColor(0xcc000000);
                    break;
                case FILTER_MIDDLE_THRESHOLD:
                    lowThresholdButton.setBackgroundColor(0xcc000000);
                    middleThresholdButton.setBackgroundColor(0xcc555555);
                    highThresholdButton.setBackgroundColor(0xcc000000);
                    break;
                case FILTER_HIGH_THRESHOLD:
                    lowThresholdButton.setBackgroundColor(0xcc000000);
                    middleThresholdButton.setBackgroundColor(0xcc000000);
                    highThresholdButton.setBackgroundColor(0xcc555555);
                    break;
            }
            // Cleared before the click below; otherwise the black-and-white listener's own guard
            // would ignore it.
            filterButtonPressed = false;
            if (filter == FILTER_BLACK_AND_WHITE)
                blackAndWhiteButton.performClick();
        }

    }

    /**
     * Derives odd block sizes from the pixel sizes of the full photo and its reduced copy, reading
     * only their headers. It falls back to fixed sizes of 30 and 10 when no photos path is stored.
     */
    public void calculateBlockSizesForBlackAndWhite() {
        String photosPath = Utilities.getStorageString("podPhotosPath");
        if (Utilities.stringIsEmpty(photosPath)) {
            blackAndWhiteBlockSizeScannedImage = 30;
            blackAndWhiteBlockSizeReducedImage = 10;

            return;
        }

        String selectedKey = getArguments().getString(SELECTED_KEY);
        final String originalPath = photosPath + selectedKey + ".jpg";
        final String reducedFilePath = photosPath + selectedKey + "__reduced.jpg";

        // Scanned image
        BitmapFactory.Options s = new BitmapFactory.Options();
        // Only bounds are decoded, so no pixel memory is allocated; outWidth and outHeight carry
        // the result.
        s.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originalPath, s);
        int scannedWidth = s.outWidth;
        int scannedHeight = s.outHeight;

        // Reduced image
        BitmapFactory.Options r = new BitmapFactory.Options();
        r.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(reducedFilePath, r);
        int reducedWidth = r.outWidth;

        // scale is only logged; the same ratio is computed again below.
        float scale = (float)reducedWidth / (float)scannedWidth;

        CustomLog.d(LOG_TAG, "Calculating block size: scale" + scale);
        CustomLog.d(LOG_TAG, "Calculating block size: reduced width" + reducedWidth);
        CustomLog.d(LOG_TAG, "Calculating block size: original width" + scannedWidth);

        // The block size grows with the square root of the pixel count. Example: 3000x4000 gives
        // sqrt(12,000,000)≈3464.1, divided by 6.2 ≈558.7, rounded to 559, which is already odd.
        blackAndWhiteBlockSizeScannedImage = Math.round(((float)Math.sqrt(scannedWidth * scannedHeight) / 6.2f));
        // An even result is raised to the next odd number, and anything below 3 becomes 3, so the
        // size is always odd and at least 3.
        if (blackAndWhiteBlockSizeScannedImage % 2 == 0) {
            blackAndWhiteBlockSizeScannedImage++;
        }

        if (blackAndWhiteBlockSizeScannedImage < 3) {
            blackAndWhiteBlockSizeScannedImage = 3;
        }

        // Scaled by the width ratio of the reduced copy to the full photo. Example: 559 with
        // widths 750 and 3000 gives 139.75, rounded to 140, then raised to the odd 141; the same
        // odd and minimum-3 rules follow.
        blackAndWhiteBlockSizeReducedImage = Math.round(blackAndWhiteBlockSizeScannedImage * (float)reducedWidth / (float)scannedWidth);
        if (blackAndWhiteBlockSizeReducedImage % 2 == 0) {
            blackAndWhiteBlockSizeReducedImage++;
        }

        if (blackAndWhiteBlockSizeReducedImage < 3) {
            blackAndWhiteBlockSizeReducedImage = 3;
        }

        CustomLog.d(LOG_TAG, "Calculated block size: scanned" + blackAndWhiteBlockSizeScannedImage);
        CustomLog.d(LOG_TAG, "Calculated block size: reduced" + blackAndWhiteBlockSizeReducedImage);
    }

    /**
     * Nested class: Attached as a listener to the Rotate Right Button click
     */
    private class RotateRightClickListener implements View.OnClickListener{

        /**
         * Advances one clockwise quarter turn, wrapping 3 back to 0, and refits the preview. The
         * bitmap itself is untouched; the count reaches the task on Done.
         */
        @Override
        public void onClick(View v) {
            CustomLog.d(LOG_TAG, "Rotating image to the right");
            switch (orientation) {
                case 0:
                    orientation = 1;
                    break;

                case 1:
                    orientation = 2;
                    break;

                case 2:
                    orientation = 3;
                    break;

                case 3:
                    orientation = 0;
                    break;
            }
            updateOrientation();
        }
    }

    /**
     * Nested class: Attached as a listener to the Original Filter Button click
     */
    private class OriginalButtonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            CustomLog.d(LOG_TAG, "using original bitmap");
            // Keeps original, which the other filters still need, and frees only the previous
            // filtered copy. The threshold bar is hidden because it applies only to
            // black-and-white.
            if(!filterButtonPressed && !doneButtonPressed) {
                filterButtonPressed = true;
                CameraActivity mActivity = (CameraActivity)getActivity();
                mActivity.showProgressDialog("Please Wait...");
                if(transformed != null) {
                    transformed.recycle();
                    transformed = null;
                }
                setScannedImage(original);
                originalButton.setBackgroundColor(0xff555555);
                grayModeButton.setBackgroundColor(0xff000000);
                blackAndWhiteButton.setBackgroundColor(0xff000000);
                thresholdOptionBar.setVisibility(View.INVISIBLE);
                filter = FILTER_ORIGINAL;
                mActivity.dismissDialog();
                filterButtonPressed = false;
            }
        }
    }

    /**
     * Nested class: Attached as a listener to the Gray Filter Button click
     */
    private class GrayButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            CustomLog.d(LOG_TAG, "Getting gray bitmap");
            if(!filterButtonPressed && !doneButtonPressed) {
                filterButtonPressed = true;
                CameraActivity mActivity = (CameraActivity)getActivity();
                mActivity.showProgressDialog("Please Wait...");
                if(transformed != null) {
                    transformed.recycle();
                    transformed = null;
                }
                // Gray copy built by the activity from original, kept in transformed until the
                // next filter click.
                transformed = mActivity.getGrayBitmap(original);
                setScannedImage(transformed);
                originalButton.setBackgroundColor(0xff000000);
                grayModeButton.setBackgroundColor(0xff555555);
                blackAndWhiteButton.setBackgroundColor(0xff000000);
                thresholdOptionBar.setVisibility(View.INVISIBLE);
                filter = FILTER_GRAY_MODE;
                mActivity.dismissDialog();
                filterButtonPressed = false;
            }
        }
    }

    /**
     * Nested class: Attached as a listener to the Black and White Filter Button click
     */
    private class BlackAndWhiteButtonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            CustomLog.d(LOG_TAG, "Getting black and white bitmap");
            if(!filterButtonPressed && !doneButtonPressed) {
                filterButtonPressed = true;
                CameraActivity mActivity = (CameraActivity)getActivity();
                mActivity.showProgressDialog("Please Wait...");
                if(transformed != null) {
                    transformed.recycle();
                    transformed = null;
                }

                // Maps the stored level to its threshold value; any other value falls back to the
                // middle value.
                int threshold = FILTER_BLACK_AND_WHITE_MIDDLE_THRESHOLD_VALUE;

                switch (blackAndWhiteThreshold) {
                    case FILTER_LOW_THRESHOLD:
                        threshold = FILTER_BLACK_AND_WHITE_LOW_THRESHOLD_VALUE;
                        break;
                    case FILTER_MIDDLE_THRESHOLD:
                        threshold = FILTER_BLACK_AND_WHITE_MIDDLE_THRESHOLD_VALUE;
                        break;
                    case FILTER_HIGH_THRESHOLD:
                        threshold = FILTER_BLACK_AND_WHITE_HIGH_THRESHOLD_VALUE;
                        break;
                }

                // The preview uses the thumbnail block size because original is the reduced image;
                // Done hands the full-image size to the task.
                transformed = mActivity.getBWBitmap(original, blackAndWhiteBlockSizeReducedImage, threshold);
                setScannedImage(transformed);
                originalButton.setBackgroundColor(0xff000000);
                grayModeButton.setBackgroundColor(0xff000000);
                blackAndWhiteButton.setBackgroundColor(0xff555555);
                // The threshold bar is visible only while black-and-white is shown, so threshold
                // clicks normally arrive with that filter current.
                thresholdOptionBar.setVisibility(View.VISIBLE);
                filter = FILTER_BLACK_AND_WHITE;
                mActivity.dismissDialog();
                filterButtonPressed = false;
            }
        }
    }

    /**
     * Nested class: Attached as a listener to the Done Button click
     */
    private class DoneButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Runs only once; from here on the flag also blocks filter clicks and the back
            // handler's recycling.
            if (doneButtonPressed) {
                return;
            }

            doneButtonPressed = true;

            // Corner points passed in the fragment's arguments, forwarded unchanged to the task.
            float pointX1 = getArguments().getFloat(POINT_X1);
            float pointX2 = getArguments().getFloat(POINT_X2);
            float pointX3 = getArguments().getFloat(POINT_X3);
            float pointX4 = getArguments().getFloat(POINT_X4);
            float pointY1 = getArguments().getFloat(POINT_Y1);
            float pointY2 = getArguments().getFloat(POINT_Y2);
            float pointY3 = getArguments().getFloat(POINT_Y3);
            float pointY4 = getArguments().getFloat(POINT_Y4);

            // Same level-to-value mapping as the black-and-white listener, with the middle value
            // as fallback.
            int threshold = FILTER_BLACK_AND_WHITE_MIDDLE_THRESHOLD_VALUE;

            switch (blackAndWhiteThreshold) {
                case FILTER_LOW_THRESHOLD:
                    threshold = FILTER_BLACK_AND_WHITE_LOW_THRESHOLD_VALUE;
                    break;
                case FILTER_MIDDLE_THRESHOLD:
                    threshold = FILTER_BLACK_AND_WHITE_MIDDLE_THRESHOLD_VALUE;
                    break;
                case FILTER_HIGH_THRESHOLD:
                    threshold = FILTER_BLACK_AND_WHITE_HIGH_THRESHOLD_VALUE;
                    break;
            }

            CameraActivity mActivity = (CameraActivity)getActivity();
            // The task receives the current filter and quarter-turn count, the corners and the
            // full-image block size; the preview bitmaps play no part in it.
            CameraFilterAsyncTask cameraFilterAsyncTask = new CameraFilterAsyncTask(mActivity, filter,
                    orientation);
            cameraFilterAsyncTask.setPoints(
                    pointX1, pointX2, pointX3, pointX4,
                    pointY1, pointY2, pointY3, pointY4
            );
            cameraFilterAsyncTask.setBlackAndWhiteSettings(blackAndWhiteBlockSizeScannedImage, threshold);
            cameraFilterAsyncTask.execute();

            CustomLog.d(LOG_TAG, "Recycling original and transformed thumbnails.");
            // The thumbnails are no longer needed once the task starts. Setting doneButtonPressed
            // earlier keeps the listeners off them, and the view lets go of them before they are
            // recycled, so a redraw never draws a recycled bitmap.
            scannedImageView.setImageBitmap(null);
            if (original != null) {
                original.recycle();
                original = null;
            }
            if (transformed != null) {
                transformed.recycle();
                transformed = null;
            }

            // Also asks the scan fragment, if the activity still holds one, to release its bitmap.
            CameraScanFragment cameraScanFragment = mActivity.getCameraScanFragment();
            if (cameraScanFragment != null) {
                cameraScanFragment.releaseBitmap();
            }

            mActivity.showProgressDialog("Saving Photo...");
        }

    }

    private class BackButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Sends a full back press, down then up, through the activity, so it takes the same
            // path as the hardware key, including this fragment's key listener, which acts on the
            // up event.
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    private class LowThresholdButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Passes the current filter; updateThreshold stores the level only when that filter is
            // black-and-white.
            updateThreshold(filter, FILTER_LOW_THRESHOLD);
        }
    }

    private class MiddleThresholdButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            updateThreshold(filter, FILTER_MIDDLE_THRESHOLD);
        }
    }

    private class HighThresholdButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            updateThreshold(filter, FILTER_HIGH_THRESHOLD);
        }
    }
}
