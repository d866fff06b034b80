package com.bravera.bravera.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravera.bravera.R;
import com.bravera.bravera.activities.CameraActivity;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.JavaScriptInterface;
import com.bravera.bravera.tasks.CameraScanAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * This fragment shows the reduced photo of a document scan with a handle on each of the
 * document's four corners. The first guess comes from the native getPointsFromImage (the image's
 * own corners when no document is found); the user drags the handles, and Scan crops the photo to
 * them with CameraScanAsyncTask.
 */
public class CameraScanFragment extends Fragment {

    private static final String LOG_TAG = "CameraScanFragment";

    public static final String SELECTED_KEY = "selectedKey";

    /**
     * Corner indexes, as CameraScanAsyncTask reads the points.
     */
    private static final int TOP_LEFT = 0;
    private static final int TOP_RIGHT = 1;
    private static final int BOTTOM_LEFT = 2;
    private static final int BOTTOM_RIGHT = 3;

    private View view;
    private FrameLayout imageFrame;
    private ImageView scanImageView;
    private final ImageView[] cornerViews = new ImageView[4];

    private Bitmap bitmap;
    private String imagePath;

    /**
     * The shown image's top-left corner in imageFrame and its shown size, in pixels. The corner
     * points are relative to that corner.
     */
    private int imageLeft;
    private int imageTop;
    private int imageViewWidth;
    private int imageViewHeight;

    /**
     * Blocks a second scan while one runs; cleared when the user comes back from the filter
     * screen.
     */
    private boolean scanButtonPressed = false;

    private final FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fragmentManager = getParentFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 0 && CameraScanFragment.class.toString().equals(
                    fragmentManager.getBackStackEntryAt(count - 1).getName())) {
                scanButtonPressed = false;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.camera_scan_fragment_layout, container, false);
        init();
        return view;
    }

    @Override
    public void onDestroyView() {
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    private void init() {
        imageFrame = view.findViewById(R.id.scanImageFrame);
        scanImageView = view.findViewById(R.id.scanImage);
        cornerViews[TOP_LEFT] = view.findViewById(R.id.scanCornerTopLeft);
        cornerViews[TOP_RIGHT] = view.findViewById(R.id.scanCornerTopRight);
        cornerViews[BOTTOM_LEFT] = view.findViewById(R.id.scanCornerBottomLeft);
        cornerViews[BOTTOM_RIGHT] = view.findViewById(R.id.scanCornerBottomRight);
        for (int i = 0; i < cornerViews.length; i++) {
            cornerViews[i].setOnTouchListener(new CornerTouchListener(i));
        }

        Button scanButton = view.findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new ScanButtonClickListener());

        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);

        bitmap = getBitmap();
        if (bitmap == null) {
            return;
        }
        scanImageView.setImageBitmap(bitmap);

        // The image and the handles are placed once the frame has its size.
        imageFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (imageFrame.getWidth() == 0 || imageFrame.getHeight() == 0 || bitmap == null) {
                    return;
                }
                imageFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                placeImageAndCorners();
            }
        });

        // The "Scanning Photo..." dialog of the save step would cover the handles.
        ((CameraActivity) getActivity()).dismissDialog();
    }

    /**
     * Decodes the reduced photo. If that fails, it finishes the activity and reports
     * capturePhotoFailed(0) to the web view. It returns null when no photos path is stored.
     */
    private Bitmap getBitmap() {
        String selectedKey = getArguments().getString(SELECTED_KEY);
        CameraActivity mActivity = (CameraActivity) getActivity();
        String photoPath = Utilities.getStorageString("podPhotosPath");
        if (Utilities.stringIsEmpty(photoPath)) {
            return null;
        }
        imagePath = photoPath + selectedKey + "__reduced.jpg";
        Bitmap decoded = BitmapFactory.decodeFile(imagePath);
        if (decoded == null) {
            CustomLog.e(LOG_TAG, "Could not decode " + imagePath);
            XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();
            JavaScriptInterface jsInterface = xWalkViewActivity == null ? null : xWalkViewActivity.getJavaScriptInterface();
            mActivity.finish();
            if (jsInterface != null) {
                jsInterface.callJSInWebview(CameraActivity.JS_CALLBACK_ERROR);
            }
        }
        return decoded;
    }

    /**
     * Fits the image into the frame (aspect kept, centred) and puts the handles on the document's
     * corners. getPointsFromImage gives them as x, y pairs in image pixels in the order top-left,
     * top-right, bottom-left, bottom-right, or null when it finds no document.
     */
    private void placeImageAndCorners() {
        int frameWidth = imageFrame.getWidth() - imageFrame.getPaddingLeft() - imageFrame.getPaddingRight();
        int frameHeight = imageFrame.getHeight() - imageFrame.getPaddingTop() - imageFrame.getPaddingBottom();
        float scale = Math.min((float) frameWidth / bitmap.getWidth(), (float) frameHeight / bitmap.getHeight());
        imageViewWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        imageViewHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scanImageView.getLayoutParams();
        params.width = imageViewWidth;
        params.height = imageViewHeight;
        params.leftMargin = (frameWidth - imageViewWidth) / 2;
        params.topMargin = (frameHeight - imageViewHeight) / 2;
        scanImageView.setLayoutParams(params);
        imageLeft = imageFrame.getPaddingLeft() + params.leftMargin;
        imageTop = imageFrame.getPaddingTop() + params.topMargin;

        float[] points = ((CameraActivity) getActivity()).getPointsFromImage(imagePath);
        if (points != null && points.length == 8) {
            CustomLog.d(LOG_TAG, "Document found in " + imagePath);
            for (int i = 0; i < 4; i++) {
                setCorner(i, points[i * 2] * scale, points[i * 2 + 1] * scale);
            }
        } else {
            CustomLog.d(LOG_TAG, "No document found in " + imagePath + ", using the image's corners");
            setCorner(TOP_LEFT, 0, 0);
            setCorner(TOP_RIGHT, imageViewWidth, 0);
            setCorner(BOTTOM_LEFT, 0, imageViewHeight);
            setCorner(BOTTOM_RIGHT, imageViewWidth, imageViewHeight);
        }

        for (ImageView cornerView : cornerViews) {
            cornerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Centres handle index on (x, y) of the shown image, kept inside the image.
     */
    private void setCorner(int index, float x, float y) {
        ImageView cornerView = cornerViews[index];
        x = Math.max(0, Math.min(imageViewWidth, x));
        y = Math.max(0, Math.min(imageViewHeight, y));
        cornerView.setX(imageLeft + x - cornerView.getLayoutParams().width / 2f);
        cornerView.setY(imageTop + y - cornerView.getLayoutParams().height / 2f);
    }

    /**
     * The centre of handle index, relative to the shown image's top-left corner.
     */
    private PointF getCorner(int index) {
        ImageView cornerView = cornerViews[index];
        return new PointF(cornerView.getX() + cornerView.getLayoutParams().width / 2f - imageLeft,
                cornerView.getY() + cornerView.getLayoutParams().height / 2f - imageTop);
    }

    /**
     * Frees the photo once the scan has moved on.
     */
    public void releaseBitmap() {
        if (bitmap != null) {
            scanImageView.setImageBitmap(null);
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Nested class: moves a handle's centre to the finger
     */
    private class CornerTouchListener implements View.OnTouchListener {

        private final int index;

        CornerTouchListener(int index) {
            this.index = index;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                // The event is relative to the handle, so the finger is at getX() + event.getX().
                setCorner(index, v.getX() + event.getX() - imageLeft, v.getY() + event.getY() - imageTop);
            }
            return true;
        }
    }

    /**
     * Nested class: Attached as a listener to the Scan Button click
     */
    private class ScanButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (scanButtonPressed || bitmap == null || imageViewWidth == 0) {
                return;
            }
            scanButtonPressed = true;

            Map<Integer, PointF> points = new HashMap<>();
            for (int i = 0; i < cornerViews.length; i++) {
                points.put(i, getCorner(i));
            }
            CustomLog.d(LOG_TAG, "Scanning with corners " + points + " in " + imageViewWidth + " x " + imageViewHeight);

            CameraActivity mActivity = (CameraActivity) getActivity();
            mActivity.showProgressDialog("Scanning Photo...");
            new CameraScanAsyncTask(points, mActivity, imageViewWidth, imageViewHeight).execute();
        }
    }
}
