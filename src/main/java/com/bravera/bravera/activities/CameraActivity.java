/*
 * Runs a full-screen back-camera capture screen: it reads its options from the launching intent's
 * extras, opens the camera through RxCamera on resume, shows the preview in a TextureView, and
 * lets the user capture, retry or save a photo. Capture either copies the current preview frame
 * out of the TextureView (photo-preview mode) or requests a full still through Camera.takePicture
 * (photo mode). Both paths store the result in the shared bitmap field and call displayPhoto to
 * show it for confirmation. Saving hands the bitmap, an orientation and the launch-time key to
 * CameraSaveAsyncTask, while cancelling sends a JavaScript callback string to the web view
 * activity. A static singleton, set in onCreate and cleared in onDestroy, lets the picture
 * callback, the orientation listener and outside classes reach the live instance; layout math runs
 * after the first layout pass, after the preview starts and on every orientation change.
 */
package com.bravera.bravera.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bravera.bravera.R;
import com.bravera.bravera.fragments.CameraFilterFragment;
import com.bravera.bravera.fragments.CameraScanFragment;
import com.bravera.bravera.fragments.ProgressDialogFragment;
import com.bravera.bravera.helpers.CameraPreviewFrameCallback;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.tasks.CameraSaveAsyncTask;
import com.miletec.rxcamera.RxCamera;
import com.miletec.rxcamera.config.CameraUtil;
import com.miletec.rxcamera.config.RxCameraConfig;
import com.miletec.rxcamera.config.RxCameraConfigChooser;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * The screen has two states tracked by confirming. In live preview (false) the shutter container
 * and flash toggle are shown. In confirmation (true) the captured bitmap and the retry/save
 * container are shown. capturePhoto enters confirmation and retryPhoto leaves it.
 */
public class CameraActivity extends FragmentActivity {

    /**
     * Holds the most recently created instance; getInstance returns null before onCreate and after
     * onDestroy, which is why the orientation listener checks the result before using it.
     */
    private static CameraActivity singleton;

    public static CameraActivity getInstance() {
        return singleton;
    }

    // Native Methods
    public native int rotateImage(String inImagePath, String outImageBaseName, int rotation);
    /**
     * These are bound to the library loaded in the static initializer below, so they are available
     * as soon as the class is initialized. None of them is called inside this class itself;
     * callers need a live instance, such as the one returned by getInstance.
     */
    public native int superTransformation(String inImagePath, String outImageBaseName, float tl_x,
                                          float tl_y, float tr_x, float tr_y, float bl_x, float bl_y, float br_x, float br_y, float alpha, float beta, int filter,
                                          int blockSize, int c, int orientation);
    public native Bitmap getGrayBitmap(Bitmap bitmap);
    public native int createGrayImage(String inImagePath, String outImageBaseName);
    public native float[] getPoints(Bitmap bitmap);
    public native float[] getPointsFromImage(String imagePath);
    public native Bitmap getScannedBitmap(Bitmap bitmap, float tl_x, float tl_y,
                                          float tr_x, float tr_y, float br_x, float br_y, float bl_x, float bl_y);
    public native int createScannedImage(String inImagePath, String outImageBaseName, float tl_x, float tl_y,
                                         float tr_x, float tr_y, float br_x, float br_y, float bl_x, float bl_y);
    public native Bitmap getBWBitmap(Bitmap bitmap, int blockSize, int c);
    public native int createBWImage(String inImagePath, String outImageBaseName, int contrast, int brightness);
    public native Bitmap getMagicColorBitmap(Bitmap bitmap);
    public native int createMagicColorImage(String inImagePath, String outImageBaseName, float contrast, float brightness);
    public native int resizeImageToFit(String inImagePath, String outImageBaseName, int maxWidthAndHeight);

    // Log Tags
    private static final String LOG_TAG = "CameraActivity";

    /**
     * Script strings for the web view. The back-button and error variants call capturePhotoFailed
     * with 1 and 0 respectively. The success variant is a format string whose %s a caller fills
     * inside single quotes. Only the back-button string is sent from this class, in
     * finishAndCancel.
     */
    public static final String JS_CALLBACK_BACK_BUTTON_PRESSED = "PFCallbacks.capturePhotoFailed(1);";
    public static final String JS_CALLBACK_SUCCESS = "PFCallbacks.capturePhotoSuccess('%s')";
    public static final String JS_CALLBACK_ERROR = "PFCallbacks.capturePhotoFailed(0)";

    // Activity Configuration Constants
    public static final String CAMERA_MODE = "cameraMode";
    /**
     * Capture modes read from the cameraMode extra. PHOTO_PREVIEW (the default) freezes the frame
     * on screen at preview resolution. PHOTO requests a still at picture resolution, and
     * openCamera also sets a 90-degree rotation for it.
     */
    public static final int CAMERA_MODE_PHOTO_PREVIEW = 1;
    public static final int CAMERA_MODE_PHOTO = 2;
    public static final int CAMERA_MODE_DEFAULT = CAMERA_MODE_PHOTO_PREVIEW;

    /**
     * Any value other than NONE (-1) replaces the detected capture orientation when the save
     * button builds the task arguments. The values 0 to 3 line up with the ORIENTATION_*
     * constants, so a forced value can stand in directly for a detected one.
     */
    public static final String BITMAP_FORCED_ORIENTATION = "bitmapForcedOrientation";
    public static final int BITMAP_FORCED_ORIENTATION_PORTRAIT = 0;
    public static final int BITMAP_FORCED_ORIENTATION_LANDSCAPE = 1;
    public static final int BITMAP_FORCED_ORIENTATION_REVERSE_PORTRAIT = 2;
    public static final int BITMAP_FORCED_ORIENTATION_REVERSE_LANDSCAPE = 3;
    public static final int BITMAP_FORCED_ORIENTATION_NONE = -1;
    public static final int BITMAP_FORCED_ORIENTATION_DEFAULT = BITMAP_FORCED_ORIENTATION_NONE;

    /**
     * Stored from the extras and exposed through getBitmapQuality; this class itself does not read
     * it.
     */
    public static final String BITMAP_QUALITY = "bitmapQuality";
    public static final int BITMAP_QUALITY_DEFAULT = 70;

    /**
     * Focus options are bit flags, combined with OR and tested with AND. MANUAL (1) enables
     * tap-to-focus, CONTINUOUS (2) asks the camera for a continuous focus mode in openCamera, and
     * CUSTOM_RAPID (4) starts a repeating refocus timer. OFF (0) sets no bit. For example, 5
     * enables tap focus and the timer but leaves the camera's default focus mode, while the
     * default 3 enables tap and continuous focus.
     */
    public static final String FOCUS_MODE = "focusMode";
    public static final int FOCUS_MODE_OFF = 0;
    public static final int FOCUS_MODE_MANUAL = 1;
    public static final int FOCUS_MODE_CONTINUOUS = 2;
    public static final int FOCUS_MODE_CUSTOM_RAPID = 4;
    public static final int FOCUS_MODE_DEFAULT = (FOCUS_MODE_MANUAL | FOCUS_MODE_CONTINUOUS);

    /**
     * Delay in milliseconds used both for the first post of the rapid-focus runnable and for every
     * repost.
     */
    public static final String FOCUS_MODE_CUSTOM_RAPID_RATE = "focusModeCustomRapidRate";
    public static final int FOCUS_MODE_CUSTOM_RAPID_RATE_DEFAULT = 3000;

    /**
     * This flag only picks the save task's constructor argument and switches the photo-mode
     * progress text to Scanning Photo...
     */
    public static final String IS_DOCUMENT_SCANNER = "isDocumentScanner";
    public static final boolean IS_DOCUMENT_SCANNER_DEFAULT = false;

    /**
     * Filter settings are only stored here and handed out through the getFilter* accessors. The
     * default initial filter is BLACK_AND_WHITE (3).
     */
    public static final String FILTER_INITIAL = "filterInitial";
    public static final int FILTER_INITIAL_ORIGINAL = 1;
    public static final int FILTER_INITIAL_GRAY_MODE = 2;
    public static final int FILTER_INITIAL_BLACK_AND_WHITE = 3;
    public static final int FILTER_INITIAL_DEFAULT = (FILTER_INITIAL_BLACK_AND_WHITE);

    public static final String FILTER_SHOW_ORIGINAL_BUTTON = "filterShowOriginalButton";
    public static final boolean FILTER_SHOW_ORIGINAL_BUTTON_DEFAULT = true;

    public static final String FILTER_SHOW_GRAY_MODE_BUTTON = "filterShowGrayModeButton";
    public static final boolean FILTER_SHOW_GRAY_MODE_BUTTON_DEFAULT = true;

    public static final String FILTER_SHOW_BLACK_AND_WHITE_BUTTON = "filterShowBlackAndWhiteButton";
    public static final boolean FILTER_SHOW_BLACK_AND_WHITE_BUTTON_DEFAULT = true;

    public static final String FILTER_SHOW_ROTATE_BUTTON = "filterShowRotateButton";
    public static final boolean FILTER_SHOW_ROTATE_BUTTON_DEFAULT = true;

    /**
     * Name of the extra for the key string. When the extra is absent, both key fields start as
     * null.
     */
    public static final String BITMAP_KEY = "bitmapKey";

    /**
     * Thumbnail size and quality are stored from the extras and exposed through getters; nothing
     * in this class produces a thumbnail.
     */
    public static final String THUMBNAIL_WIDTH = "thumbnailWidth";
    public static final int THUMBNAIL_WIDTH_DEFAULT = 100;

    public static final String THUMBNAIL_HEIGHT = "thumbnailHeight";
    public static final int THUMBNAIL_HEIGHT_DEFAULT = 100;

    public static final String THUMBNAIL_QUALITY = "thumbnailQuality";
    public static final int THUMBNAIL_QUALITY_DEFAULT = 70;

    // Default Configuration Constants
    private static final String[] REQUEST_PERMISSIONS = { Manifest.permission.CAMERA };

    /**
     * Values for cameraOrientation and bitmapOrientation, derived from the device angle by
     * CameraActivityOrientationEventListener.
     */
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_REVERSE_PORTRAIT = 2;
    public static final int ORIENTATION_REVERSE_LANDSCAPE = 3;

    // Activity UI based Variables
    private ImageView backBtn, takePhotoBtn, toggleFlashBtn, retryPhotoBtn, savePhotoBtn;

    /**
     * Shows the captured bitmap during confirmation. retryPhoto hides and clears it again.
     */
    private ImageView bitmapImageView;
    private LinearLayout takePhotoContainer;
    /**
     * Holds the retry and save buttons; it is visible only while confirming.
     */
    private RelativeLayout confirmPhotoContainer;

    private TextView cameraNotFound;
    /**
     * Surface that RxCamera binds the preview to. Its size supplies screenWidth and screenHeight,
     * and its current content is the captured image in photo-preview mode.
     */
    private TextureView textureView;

    private ProgressDialogFragment progressDialogFragment;

    // Activity Functional Variables
    private RxCamera camera;
    /**
     * Preview width and height as chosen in openCamera. It stays null until sizes are picked, and
     * capturePhoto refuses to run while it is null.
     */
    private Point cameraPreviewSize;
    /**
     * Exists only between enableOrientationListener and disableOrientationListener; it is null
     * when disabled or when the device cannot report orientation.
     */
    private OrientationEventListener orientationListener;

    /**
     * Current ORIENTATION_* value from the sensor listener. It drives button rotation and toolbar
     * placement, and it is copied into bitmapOrientation at capture.
     */
    private int cameraOrientation;
    /**
     * Orientation recorded at capture time. The save button maps REVERSE_PORTRAIT to PORTRAIT
     * before passing it on.
     */
    private int bitmapOrientation;
    /**
     * Height in pixels of the preview after updateTextureView stretches it vertically. It can
     * exceed screenHeight. The button layout treats screenHeight minus this value as the space
     * left below the preview.
     */
    private int textureViewHeight;
    /**
     * Both screen fields are copied from the texture view's size in updateTextureView, so they
     * stay zero until that method has run with an open camera.
     */
    private int screenHeight;
    private int screenWidth;

    private int thumbnailWidth;
    private int thumbnailHeight;
    private int thumbnailQuality;

    private boolean cameraFlash;
    /**
     * Gate for capturePhoto. It is set true by setImageStreamStarted when the first preview frame
     * arrives, or directly when the preview callback cannot be installed. openCamera resets it to
     * false for each new session.
     */
    private boolean imageStreamStarted;

    /**
     * True from capture until retryPhoto. While it is true, onPause and onResume leave the camera
     * and flash untouched.
     */
    private boolean confirming;
    /**
     * Blocks a second save tap. It is set after the task starts and, within this class, never
     * cleared; other code can clear it only through setSavePhotoBtnPressed.
     */
    private boolean savePhotoBtnPressed;
    /**
     * Ends the rapid-focus loop on its next run. It is set by a tap, by capture and by onDestroy,
     * and it is reset to false only in onCreate.
     */
    private boolean destroyFocusHandler;

    private int cameraMode;

    private int focusMode;
    private int focusModeCustomRapidRate;
    private boolean isDocumentScanner;
    private int filterInitial;

    private boolean filterShowOriginalButton;
    private boolean filterShowGrayModeButton;
    private boolean filterShowBlackAndWhiteButton;
    private boolean filterShowRotateButton;

    /**
     * bitmapKey can be replaced later through setBitmapKey, while bitmapKeyOriginal keeps the
     * launch value; the save button passes the original.
     */
    private String bitmapKey;
    private String bitmapKeyOriginal;
    private int bitmapForcedOrientation;
    private int bitmapQuality;

    /**
     * Captured image shared by both capture paths, displayPhoto and the save task. retryPhoto and
     * onDestroy recycle it, so nothing may draw it after those calls.
     */
    private Bitmap bitmap;

    static{
        CustomLog.d(LOG_TAG, "Loading BraveRaImageProcessor");
        // Runs once when the class is initialized, before any onCreate, so every native method
        // above is bound before an instance exists.
        System.loadLibrary("BraveRaImageProcessor");
        CustomLog.d(LOG_TAG, "Loaded BraveRaImageProcessor Successfully");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomLog.d(LOG_TAG, "Creating CameraActivity ...");

        // finish() only schedules teardown, so when the permission is missing the rest of onCreate
        // still runs and the layout is still built.
        if(!checkPermission()) {
            finishAndCancelWithPermissionWarning();
        }

        // Published early because the save handler, the picture callback and the orientation
        // listener all reach the activity through getInstance.
        singleton = this;

        // The window flag and the system UI flag together hide the status bar for a full-screen
        // preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.camera_screen);

        textureView = findViewById(R.id.preview_surface);
        bitmapImageView = findViewById(R.id.captured_photo);

        backBtn = findViewById(R.id.back_button);
        takePhotoContainer = findViewById(R.id.take_photo_container);
        confirmPhotoContainer = findViewById(R.id.confirm_photo_container);
        takePhotoBtn = findViewById(R.id.take_photo);
        toggleFlashBtn = findViewById(R.id.toggle_flash);
        retryPhotoBtn = findViewById(R.id.retry_photo);
        savePhotoBtn = findViewById(R.id.save_photo);
        cameraNotFound = findViewById(R.id.camera_not_found);

        // Without extras, every option takes its *_DEFAULT value.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (extras != null) {
            // Activity Configuration
            cameraMode = extras.getInt(CAMERA_MODE, CAMERA_MODE_DEFAULT);
            focusMode = extras.getInt(FOCUS_MODE, FOCUS_MODE_DEFAULT);
            focusModeCustomRapidRate = extras.getInt(FOCUS_MODE_CUSTOM_RAPID_RATE, FOCUS_MODE_CUSTOM_RAPID_RATE_DEFAULT);
            isDocumentScanner = extras.getBoolean(IS_DOCUMENT_SCANNER, IS_DOCUMENT_SCANNER_DEFAULT);
            filterInitial = extras.getInt(FILTER_INITIAL, FILTER_INITIAL_DEFAULT);
            filterShowOriginalButton = extras.getBoolean(FILTER_SHOW_ORIGINAL_BUTTON, FILTER_SHOW_ORIGINAL_BUTTON_DEFAULT);
            filterShowGrayModeButton = extras.getBoolean(FILTER_SHOW_GRAY_MODE_BUTTON, FILTER_SHOW_GRAY_MODE_BUTTON_DEFAULT);
            filterShowBlackAndWhiteButton = extras.getBoolean(FILTER_SHOW_BLACK_AND_WHITE_BUTTON, FILTER_SHOW_BLACK_AND_WHITE_BUTTON_DEFAULT);
            filterShowRotateButton = extras.getBoolean(FILTER_SHOW_ROTATE_BUTTON, FILTER_SHOW_ROTATE_BUTTON_DEFAULT);
            // Both key fields start with the same launch value.
            bitmapKeyOriginal = bitmapKey = extras.getString(BITMAP_KEY, null);
            bitmapQuality = extras.getInt(BITMAP_QUALITY, BITMAP_QUALITY_DEFAULT);
            bitmapForcedOrientation = extras.getInt(BITMAP_FORCED_ORIENTATION, BITMAP_FORCED_ORIENTATION_DEFAULT);

            thumbnailWidth = extras.getInt(THUMBNAIL_WIDTH, THUMBNAIL_WIDTH_DEFAULT);
            thumbnailHeight = extras.getInt(THUMBNAIL_HEIGHT, THUMBNAIL_HEIGHT_DEFAULT);
            thumbnailQuality = extras.getInt(THUMBNAIL_QUALITY, THUMBNAIL_QUALITY_DEFAULT);
        }

        // Activity Functional Variable Initial Values
        cameraOrientation = ORIENTATION_PORTRAIT;
        cameraFlash = false;
        cameraPreviewSize = null;
        confirming = false;

        textureViewHeight = 0;
        screenHeight = 0;
        screenWidth = 0;
        savePhotoBtnPressed = false;
        destroyFocusHandler = false;
        imageStreamStarted = false;

        // Event Callbacks
        CustomLog.d(LOG_TAG, "Setting up event handlers ...");

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomLog.d(LOG_TAG, "FragmentsAreVisisble: " + fragmentsAreVisible());
                // While the scan or filter fragment is visible the tap is ignored, so the button
                // cannot cancel the activity from under those screens.
                if(fragmentsAreVisible()) return;
                finishAndCancel();
            }
        });

        // The whole container is the tap target, not only the shutter icon inside it.
        takePhotoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePhoto();
            }
        });

        toggleFlashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon flips at once, but cameraFlash changes only when the flash action
                // emits, so the flag keeps its old value if the action reports an error.
                if(cameraFlash) {
                    toggleFlashBtn.setBackgroundResource(R.drawable.ic_flash_off_white_shadow_36px);
                    closeFlash();
                }
                else {
                    toggleFlashBtn.setBackgroundResource(R.drawable.ic_flash_on_white_shadow_36px);
                    openFlash();
                }
            }
        });

        retryPhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the back button, retry is ignored while a scan or filter fragment is on
                // top.
                if(fragmentsAreVisible()) return;
                retryPhoto();
            }
        });

        savePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fragmentsAreVisible()) return;

                // This flag makes repeated taps start only one CameraSaveAsyncTask.
                if(!savePhotoBtnPressed) {

                    int bitmapOrientationToSet = bitmapOrientation;

                    // Reverse portrait is saved as portrait, and a forced orientation, when set,
                    // overrides both. For example, a capture at REVERSE_PORTRAIT (2) with forced
                    // NONE gives 0; the same capture with forced LANDSCAPE (1) gives 1.
                    if(bitmapOrientationToSet == ORIENTATION_REVERSE_PORTRAIT) {
                        bitmapOrientationToSet = ORIENTATION_PORTRAIT;
                    }

                    if(getBitmapForcedOrientation()!=BITMAP_FORCED_ORIENTATION_NONE) {
                        bitmapOrientationToSet = getBitmapForcedOrientation();
                    }

                    // The task receives the bitmap, the chosen orientation and the launch-time
                    // key, not the possibly replaced bitmapKey.
                    CameraSaveAsyncTask cameraSaveAsyncTask = new CameraSaveAsyncTask(CameraActivity.getInstance(),
                            getIsDocumentScanner());
                    cameraSaveAsyncTask.execute(bitmap, bitmapOrientationToSet, getBitmapKeyOriginal());

                    setSavePhotoBtnPressed(true);

                    // Only for photo mode
                    if(getCameraMode()==CAMERA_MODE_PHOTO) {
                        // Photo-preview mode shows no dialog here; photo mode shows one whose text
                        // depends on the document-scanner flag.
                        if(getIsDocumentScanner()) {
                            showProgressDialog("Scanning Photo...");
                        } else {
                            showProgressDialog("Saving Photo...");
                        }
                    }

                }
            }
        });

        // Tap-to-focus is attached only when MANUAL is set at creation. The check inside onTouch
        // repeats the test against the field's current value.
        if ((focusMode & FOCUS_MODE_MANUAL) != 0) {
            textureView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Are we still enabled?
                    if ((focusMode & FOCUS_MODE_MANUAL) == 0) {
                        return false;
                    }

                    // Only ACTION_DOWN focuses. Any such tap also sets destroyFocusHandler, which
                    // ends the rapid-focus timer for the rest of this activity's life. Returning
                    // false leaves the event unconsumed.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        destroyFocusHandler = true;
                        final float mX = event.getX();
                        final float mY = event.getY();
                        focusCamera(mX, mY);
                    }
                    return false;
                }
            });
        }

        // The runnable reposts itself every focusModeCustomRapidRate milliseconds, focusing at
        // view point (0,0). Once destroyFocusHandler is true it clears the handler's queue
        // instead. With the default 3000, the first refocus happens three seconds after onCreate.
        if ((focusMode & FOCUS_MODE_CUSTOM_RAPID) != 0) {
            //handles the rapid focus functionality
            final Handler rapidFocusingHandler = new Handler();
            rapidFocusingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!destroyFocusHandler) {
                        focusCamera(0,0);
                        CustomLog.v(LOG_TAG, "refocusing from handler");
                        rapidFocusingHandler.postDelayed(this, focusModeCustomRapidRate);
                    } else {
                        CustomLog.v(LOG_TAG, "killing the refocus handler");
                        rapidFocusingHandler.removeCallbacksAndMessages(null);
                    }
                }
            }, focusModeCustomRapidRate);
        }

        // Update View On Ready
        ViewTreeObserver vto = textureView.getViewTreeObserver();
        // View sizes are zero until the first layout pass, so updateView waits for it. The
        // listener removes itself so it runs only once; later layout updates come from openCamera
        // and orientation changes.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateView();
            }
        });

        // Start Listening for Orientation Changes
        enableOrientationListener();
    }

    /*
     * This function checks whether all required camera permissions are granted
     */
    private boolean checkPermission() {
        CustomLog.d(LOG_TAG, "Checking if permission changes are required");

        // Before API 23 (Android 6.0) permissions are granted at install time, so no runtime check
        // is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Returns false at the first permission that is not granted; with only CAMERA in the list
        // this is a single check.
        for (String permission : REQUEST_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(
                    this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /*
     * This function shows a missing permissions warning and cancels the camera activity
     */
    private void finishAndCancelWithPermissionWarning() {
        CustomLog.d(LOG_TAG, "Missing permissions, showing toast and finishing activity.");

        // Shows the denial toast, then cancels through the same path as the back button, so the
        // web view also receives the back-button callback.
        Toast.makeText(this, R.string.permissions_denied_message_camera, Toast.LENGTH_LONG).show();
        finishAndCancel();
    }

    /*
     * This function is responsible for quiting the camera activity without saving anything
     */
    private void finishAndCancel() {
        // Finishes first, then notifies the web view through its JavaScript interface. If that
        // activity is gone, only a warning is logged and no callback is sent.
        finish();
        XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();
        if(xWalkViewActivity==null) {
            CustomLog.w(LOG_TAG, "XWalkViewActivity was invalidated during " +
                    "CameraActivity lifecycle: " + JS_CALLBACK_BACK_BUTTON_PRESSED + " was not called");
        } else {
            xWalkViewActivity.getJavaScriptInterface().callJSInWebview(JS_CALLBACK_BACK_BUTTON_PRESSED);
        }
    }

    /*
     * This function will start the rx surface to create the camera
     */
    private void openCamera() {
        CustomLog.callingMethod(LOG_TAG);

        // camera session is already open
        if(camera != null) return;

        // Requests the back camera with auto focus on. The chain below runs open, then bind and
        // configure, then start preview, each step a flatMap on the previous result.
        RxCameraConfig config = RxCameraConfigChooser.obtain()
                .useBackCamera()
                .setAutoFocus(true)
                .setHandleSurfaceEvent(true)
                .get();
        CustomLog.d(LOG_TAG, "config: " + config);
        // Opening emits the camera. The first flatMap binds the TextureView and sets sizes, focus,
        // flash visibility and rotation before returning the bind observable. The second flatMap
        // starts the preview, and the results are delivered on the main thread.
        RxCamera.open(this, config)
            .flatMap(new Func1<RxCamera, Observable<RxCamera>>() {
                @Override
                public Observable<RxCamera> call(final RxCamera rxCamera) {

                    CustomLog.d(LOG_TAG, "isopen: " + rxCamera.isOpenCamera() + ", thread: " + Thread.currentThread());
                    Observable<RxCamera> returnRxCamera = rxCamera.bindTexture(textureView);
                    // The field is assigned here so the configuration below can reach the native
                    // camera; onNext assigns it again with the emitted instance.
                    camera = rxCamera;
                    // A new session must deliver a fresh first frame before capturePhoto is
                    // allowed.
                    imageStreamStarted = false;

                    Camera.Parameters cameraParams = camera.getNativeCamera().getParameters();
                    List<Camera.Size> pictureSizeList = cameraParams.getSupportedPictureSizes();
                    List<Camera.Size> previewSizeList = cameraParams.getSupportedPreviewSizes();
                    Camera.Size pictureSize;
                    Camera.Size previewSize;

                    CustomLog.d(LOG_TAG, "Looking for best matching ratio");
                    // First tries to find a picture size and a preview size with the same aspect
                    // ratio; both entries come back null when no pair matches.
                    Camera.Size[] bestMatch = getBestRatioOfTwoLists(pictureSizeList, previewSizeList);
                    pictureSize = bestMatch[0];
                    previewSize = bestMatch[1];

                    // If none then just pick a resolution and ignore the ratio goal
                    if (pictureSize == null || previewSize == null) {
                        CustomLog.d(LOG_TAG, "No matching ratio at all. Picking any good ratio!");
                        pictureSize = getBestCameraSize(pictureSizeList);
                        previewSize = getBestCameraSize(previewSizeList);
                    }

                    // If a size list is empty, a size can still be null. In that case no parameter
                    // is changed and cameraPreviewSize stays null, which keeps capture disabled.
                    if (pictureSize != null && previewSize != null) {
                        // Set picture size
                        cameraParams = camera.getNativeCamera().getParameters();
                        try {
                            CustomLog.d(LOG_TAG, "Setting picture size to width and height: "
                                    + String.valueOf(pictureSize.width) + ", " + String.valueOf(pictureSize.height));
                            cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
                            camera.getNativeCamera().setParameters(cameraParams);
                        } catch (Exception e) {
                            CustomLog.e(LOG_TAG, "setPictureSize failed: " + e.getMessage());
                        }

                        // Set preview size
                        cameraParams = camera.getNativeCamera().getParameters();
                        try {
                            CustomLog.d(LOG_TAG, "Setting preview size to width and height: "
                                    + String.valueOf(previewSize.width) + ", " + String.valueOf(previewSize.height));
                            cameraParams.setPreviewSize(previewSize.width, previewSize.height);
                            camera.getNativeCamera().setParameters(cameraParams);
                        } catch (Exception e) {
                            CustomLog.e(LOG_TAG, "setPreviewSize failed: " + e.getMessage());
                        }
                        // Recorded after the attempt whether or not setPreviewSize succeeded;
                        // updateTextureView and capturePhoto read it.
                        cameraPreviewSize = new Point(previewSize.width, previewSize.height);

                        // Set continuous focus
                        if ((focusMode & FOCUS_MODE_CONTINUOUS) != 0) {
                            // Preference order is continuous picture, then continuous video, then
                            // auto. If none is supported the focus mode is left unchanged.
                            // focusModeType only labels log lines.
                            String focusModeType = "";
                            cameraParams = camera.getNativeCamera().getParameters();
                            try {
                                List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
                                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                    try {
                                        focusModeType = "FOCUS_MODE_CONTINUOUS_PICTURE";
                                        cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                        camera.getNativeCamera().setParameters(cameraParams);
                                        CustomLog.d(LOG_TAG, "Focus mode set to: " + focusModeType);
                                    } catch (Exception e) {
                                        CustomLog.e(LOG_TAG, "setFocusModeType " + focusModeType + " failed: " + e.getMessage());
                                    }
                                } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                    try {
                                        focusModeType = "FOCUS_MODE_CONTINUOUS_VIDEO";
                                        cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                                        camera.getNativeCamera().setParameters(cameraParams);
                                        CustomLog.d(LOG_TAG, "Focus mode set to: " + focusModeType);
                                    } catch (Exception e) {
                                        CustomLog.e(LOG_TAG, "setFocusModeType " + focusModeType + " failed: " + e.getMessage());
                                    }
                                } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                    try {
                                        cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                        camera.getNativeCamera().setParameters(cameraParams);
                                        CustomLog.d(LOG_TAG, "Focus mode set to: FOCUS_MODE_AUTO");
                                    } catch (Exception e) {
                                        focusModeType = "FOCUS_MODE_AUTO";
                                        CustomLog.e(LOG_TAG, "setFocusModeType " + focusModeType + " failed: " + e.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                CustomLog.e(LOG_TAG, "setFocusModeType " + focusModeType + " failed: " + e.getMessage());
                            }
                        }

                        // Hide the flash button when the camera has no usable flash
                        if(cameraParams.getFlashMode() == null) {
                            toggleFlashBtn.setVisibility(View.INVISIBLE);
                        } else {
                            // The toggle is also hidden when the supported list is null, empty, or
                            // holds only FLASH_MODE_OFF.
                            List<String> supportedFlashModes = cameraParams.getSupportedFlashModes();
                            if(supportedFlashModes == null ||
                                    supportedFlashModes.isEmpty() ||
                                    (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
                                toggleFlashBtn.setVisibility(View.INVISIBLE);
                            }
                        }

                        // set the orientation
                        if(cameraMode == CAMERA_MODE_PHOTO) {
                            // Photo mode asks the camera to rotate stills by 90 degrees. The
                            // platform may apply this to the pixels or only to an EXIF tag, and
                            // TakePhotoPictureCallback still rotates any landscape result it
                            // decodes.
                            cameraParams.setRotation(90);
                            camera.getNativeCamera().setParameters(cameraParams);
                            CustomLog.d(LOG_TAG, "Attempting to set the Camera Rotation to: " + 90);
                        }

                        // Update TextureView
                        updateTextureView();

                        // Install this callback to stop camera glitch on TC55
                        CustomLog.d(LOG_TAG, "Installing CameraPreviewFrameCallback to stop TC55 glitch.");
                        // Installing the frame callback can throw OutOfMemoryError while
                        // allocating preview bytes. In that case the callback is removed and
                        // imageStreamStarted is set here, since no frame callback remains to set
                        // it.
                        CameraPreviewFrameCallback preview = new CameraPreviewFrameCallback(textureView);
                        try {
                            camera.installPreviewCallback(preview);
                            CustomLog.d(LOG_TAG, "Successfully installed CameraPreviewFrameCallback to stop TC55 glitch.");
                        } catch(OutOfMemoryError e) {
                            CustomLog.d(LOG_TAG, "Error: OutOfMemoryError when allocating bytes for preview. " +
                                    "Uninstalling preview callback.\n" + e.getMessage());
                            camera.uninstallPreviewCallback(preview);
                            CustomLog.d(LOG_TAG, "Setting imageStreamStarted flag now since we can no " +
                                    "longer rely on the callback to set it.");
                            imageStreamStarted = true;
                            CustomLog.d(LOG_TAG, "Uninstalled preview callback.");
                        }
                    }

                    // Return
                    return returnRxCamera;
                }
            })
            .flatMap(new Func1<RxCamera, Observable<RxCamera>>() {
                @Override
                public Observable<RxCamera> call(RxCamera rxCamera) {
                    CustomLog.d(LOG_TAG, "isbindsurface: " + rxCamera.isBindSurface() + ", thread: " + Thread.currentThread());
                    // The preview starts only after the previous step has bound the surface.
                    return rxCamera.startPreview();
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<RxCamera>() {
                @Override
                public void onCompleted() {
                    // Runs layout again on the main thread once the preview is running, so the
                    // texture transform and the buttons use the chosen preview size.
                    updateView();
                }

                @Override
                public void onError(Throwable e) {
                    CustomLog.d(LOG_TAG, "open camera error: " + e.getMessage());
                    // Failures in open, bind or start-preview all end here.
                    showCameraNotFoundErrorMessage();
                }

                @Override
                public void onNext(RxCamera rxCamera) {
                    camera = rxCamera;
                    CustomLog.d(LOG_TAG, "open camera success: " + camera);
                }
            });

    }

    /**
     * Receives the JPEG bytes from takePicture in photo mode. It decodes them into the shared
     * bitmap, turns the image upright when it is wider than tall, then shows it and removes the
     * Capturing... dialog.
     */
    private class TakePhotoPictureCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            CustomLog.d(LOG_TAG, "Picture taken with data length: " + data.length);

            CameraActivity cameraActivity = CameraActivity.getInstance();
            cameraActivity.setBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            Bitmap capturedBitmap = cameraActivity.getBitmap();

            // A landscape decode is rotated 90 degrees clockwise; for example, 4000x3000 becomes a
            // 3000x4000 bitmap. The filter flag smooths the resample.
            if(capturedBitmap.getWidth() > capturedBitmap.getHeight()) {
                CustomLog.d(LOG_TAG, "Image is not in portrait, forcing manual rotation...");
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                cameraActivity.setBitmap(Bitmap.createBitmap(cameraActivity.getBitmap(), 0, 0, cameraActivity.getBitmap().getWidth(),
                        cameraActivity.getBitmap().getHeight(), matrix, true));
                CustomLog.d(LOG_TAG, "Successfully rotated image to portrait!");
            }

            CustomLog.d(LOG_TAG, "Set Bitmap");
            // displayPhoto closes any remaining camera session before it shows the image.
            cameraActivity.displayPhoto();
            cameraActivity.dismissDialog();

        }
    }

    @Override
    protected void onDestroy() {
        CustomLog.callingMethod(LOG_TAG);
        super.onDestroy();
        // Releases the camera, stops sensor updates and the focus loop, frees the bitmap, and
        // clears the singleton so late callbacks see null.
        if (camera != null) {
            camera.closeCamera();
        }

        disableOrientationListener();
        destroyFocusHandler = true;

        if(bitmap!=null) {
            bitmap.recycle();
            bitmap = null;
        }

        singleton = null;
    }

    @Override
    public void onPause() {
        CustomLog.callingMethod(LOG_TAG);
        // Outside confirmation, the flash is switched off without clearing cameraFlash and the
        // session is closed, so onResume reopens it. During confirmation the camera is left as
        // capture and displayPhoto handle it.
        if(!confirming) {
            if(cameraFlash) {
                pauseFlash();
            }
            if (camera != null) {
                CustomLog.d(LOG_TAG, "Closing Camera");
                camera.closeCamera();
                camera = null;
            }
        }
        // The sensor listener is dropped in every case; onResume creates it again.
        disableOrientationListener();
        super.onPause();
    }

    @Override
    public void onResume() {
        CustomLog.callingMethod(LOG_TAG);
        super.onResume();

        // Recreated on every resume because onPause disabled and dropped it.
        enableOrientationListener();

        // Reopens only when no session exists. The permission is checked again because it can be
        // revoked while the activity is paused. cameraFlash survived pauseFlash, so resumeFlash is
        // asked to restore it.
        if(!confirming) {
            if (camera == null) {
                if(!checkPermission()) {
                    finishAndCancelWithPermissionWarning();
                } else {
                    openCamera();
                }
            }
            if(cameraFlash) {
                resumeFlash();
            }
        }
    }

    private void capturePhoto() {
        // Capture needs an open camera, a chosen preview size and at least one delivered frame;
        // otherwise the tap is ignored.
        if(!checkCamera()) return;
        if(cameraPreviewSize==null) return;
        if(!imageStreamStarted) return;

        // Entering confirmation also stops the rapid-focus loop.
        confirming = true;
        destroyFocusHandler = true;
        // Preview mode freezes the displayed frame: the session is stopped and closed, then the
        // texture's current content is copied at preview resolution.
        if(cameraMode==CAMERA_MODE_PHOTO_PREVIEW) {
            camera.getNativeCamera().stopPreview();
            CustomLog.d(LOG_TAG, "Stopping camera feed");
            if(camera != null) {
                camera.closeCamera();
                camera = null;
            }

            int targetWidth = textureView.getWidth();
            int targetHeight = textureView.getHeight();

            int cameraPreviewWidth = cameraPreviewSize.x;
            int cameraPreviewHeight = cameraPreviewSize.y;

            // A view taller than it is wide swaps the stored width and height. For example, a
            // 1280x720 preview in a 1080x1920 view yields a 720x1280 bitmap.
            if (targetHeight > targetWidth) {
                CustomLog.d(LOG_TAG, "Switching camera width and camera height.");
                cameraPreviewWidth = cameraPreviewSize.y;
                cameraPreviewHeight = cameraPreviewSize.x;
            }

            textureView.setVisibility(View.INVISIBLE);
            // getBitmap(width, height) returns the texture content scaled to that size, so the
            // bitmap has preview resolution whatever the view size is. The current sensor
            // orientation is stored with it.
            setBitmap(textureView.getBitmap(cameraPreviewWidth, cameraPreviewHeight), cameraOrientation);
            displayPhoto();
        } else {
            // Photo mode records the orientation now because the picture arrives later on the
            // callback. The progress dialog stays up until that callback calls dismissDialog.
            setBitmapOrientation(cameraOrientation);
            CustomLog.d(LOG_TAG, "Calling takePicture()");
            CameraActivity.TakePhotoPictureCallback takePhotoPictureCallback =
                    new CameraActivity.TakePhotoPictureCallback();
            camera.getNativeCamera().takePicture(null, null, takePhotoPictureCallback);
            CustomLog.d(LOG_TAG, "Waiting for takePicture() to complete");
            showProgressDialog("Capturing...");
        }

        // Both paths hide the capture controls and reset the flash icon to off; cameraFlash itself
        // is not changed here.
        takePhotoContainer.setVisibility(View.INVISIBLE);
        toggleFlashBtn.setVisibility(View.INVISIBLE);
        toggleFlashBtn.setBackgroundResource(R.drawable.ic_flash_off_white_shadow_36px);

    }

    /**
     * Shows the shared bitmap across the full screen width through an explicit image matrix and
     * switches the screen to confirmation. It needs bitmap to be set and screenWidth to have been
     * measured by updateTextureView.
     */
    public void displayPhoto() {

        CustomLog.d(LOG_TAG, "Displaying photo");

        if(camera != null) {
            CustomLog.d(LOG_TAG, "Stopping camera feed, just in case.");
            camera.closeCamera();
            camera = null;
        }

        int sourceBitmapWidth = bitmap.getWidth();
        int sourceBitmapHeight = bitmap.getHeight();
        // Classifies by shape only: width greater than height is landscape, and a square counts as
        // portrait.
        int sourceBitmapOrientation = (sourceBitmapWidth > sourceBitmapHeight) ? ORIENTATION_LANDSCAPE :
                ORIENTATION_PORTRAIT;

        // scale maps the bitmap's short side to screenWidth. It is used only to shrink images with
        // a side of 4096 px or more before display. For example, a 3000x4096 bitmap on a 1080-wide
        // screen gives scale 0.36 and a 1080x1474 copy.
        float scale =
                (
                        (float)screenWidth
                        /
                        ((sourceBitmapOrientation == ORIENTATION_PORTRAIT) ? sourceBitmapWidth : sourceBitmapHeight)
                );

        int viewBitmapWidth = sourceBitmapWidth;
        int viewBitmapHeight = sourceBitmapHeight;

        // Only the displayed copy is reduced; the field keeps the full-size bitmap for saving.
        // Smaller bitmaps are shown as they are.
        if(sourceBitmapWidth >= 4096 || sourceBitmapHeight >= 4096) {
            viewBitmapWidth = (int)(sourceBitmapWidth * scale);
            viewBitmapHeight = (int)(sourceBitmapHeight * scale);
            bitmapImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, viewBitmapWidth,
                    viewBitmapHeight, false));
        }  else {
            bitmapImageView.setImageBitmap(bitmap);
        }

            textureView.setVisibility(View.INVISIBLE);
            bitmapImageView.setVisibility(View.VISIBLE);
            confirmPhotoContainer.setVisibility(View.VISIBLE);

            Matrix bitmapMatrix = new Matrix();
            // A landscape image is scaled so its height fills screenWidth, then rotated 90 degrees
            // about the origin, which moves it into negative x, then shifted right by screenWidth.
            // For example, a 1474x1080 view bitmap on a 1080 width gets scale 1, spans x from
            // -1080 to 0 after rotation, and spans 0 to 1080 after translation.
            if (sourceBitmapOrientation == ORIENTATION_LANDSCAPE) {
                scale = ((float)screenWidth/(float)viewBitmapHeight);
                bitmapMatrix.setScale(scale, scale);
                CustomLog.d(LOG_TAG, "Matrix: scaling by " + scale + ": " + bitmapMatrix);
                bitmapMatrix.postRotate(90);
                CustomLog.d(LOG_TAG, "Matrix: rotating by 90: " + bitmapMatrix);
                bitmapMatrix.postTranslate(screenWidth, 0);
                CustomLog.d(LOG_TAG, "Matrix: post translating by " + screenWidth + ",0: " + bitmapMatrix);
            } else {
                // A portrait image is scaled so its width matches screenWidth; for example,
                // 720x1280 on a 1080 width scales by 1.5.
                scale = ((float)screenWidth/(float)viewBitmapWidth);
                bitmapMatrix.setScale(scale, scale);
                CustomLog.d(LOG_TAG, "Matrix: scaling by " + scale + ": " + bitmapMatrix);
            }

        CustomLog.d(LOG_TAG, "sourceBitmapWidth: " + sourceBitmapWidth);
        CustomLog.d(LOG_TAG, "sourceBitmapHeight: " + sourceBitmapHeight);
        CustomLog.d(LOG_TAG, "sourceBitmapOrientation: " + sourceBitmapOrientation);
        CustomLog.d(LOG_TAG, "screenWidth: " + screenWidth);
        CustomLog.d(LOG_TAG, "screenHeight: " + screenHeight);
        CustomLog.d(LOG_TAG, "viewBitmapWidth: " + viewBitmapWidth);
        CustomLog.d(LOG_TAG, "viewBitmapHeight: " + viewBitmapHeight);
        CustomLog.d(LOG_TAG, "viewBitmapWidth Scaled: " + viewBitmapWidth * scale);
        CustomLog.d(LOG_TAG, "viewBitmapHeight Scaled: " + viewBitmapHeight * scale);
        CustomLog.d(LOG_TAG, "viewBitmapHeight Matrix: " + bitmapMatrix.toString());
        // The MATRIX scale type makes the view apply bitmapMatrix as it is. The minimum and
        // maximum sizes pin the view to the measured screen size.
        bitmapImageView.setScaleType(ImageView.ScaleType.MATRIX);
        bitmapImageView.setImageMatrix(bitmapMatrix);
        bitmapImageView.setMaxWidth(screenWidth);
        bitmapImageView.setMaxHeight(screenHeight);
        bitmapImageView.setMinimumWidth(screenWidth);
        bitmapImageView.setMinimumHeight(screenHeight);
        CustomLog.d(LOG_TAG, "bitmapImageViewWidth: " + bitmapImageView.getWidth());
        CustomLog.d(LOG_TAG, "bitmapImageViewHeight: " + bitmapImageView.getHeight());

    }

    /**
     * Leaves confirmation: it restores the preview controls, clears and recycles the captured
     * bitmap, refreshes button placement for the current orientation, and reopens the camera if
     * needed.
     */
    public void retryPhoto() {
        // Ignored when not confirming, so repeated taps do nothing.
        if(!confirming) return;

        confirming = false;

        confirmPhotoContainer.setVisibility(View.INVISIBLE);

        takePhotoContainer.setVisibility(View.VISIBLE);
        toggleFlashBtn.setVisibility(View.VISIBLE);
        textureView.setVisibility(View.VISIBLE);

        bitmapImageView.setVisibility(View.INVISIBLE);
        // The view's reference is cleared before recycle so the view never draws a recycled
        // bitmap.
        bitmapImageView.setImageResource(0);
        bitmap.recycle();

        CustomLog.d(LOG_TAG, "Rearranging buttons ...");
        // Passing the same orientation as both previous and new value only refreshes the toolbar
        // and button rotation.
        updateViewOnOrientation(cameraOrientation, cameraOrientation);

        // The permission is checked again before reopening, as in onResume.
        if(camera == null) {
            if(!checkPermission()) {
                finishAndCancelWithPermissionWarning();
            } else {
                openCamera();
            }
        }

    }

    /**
     * resumeFlash and pauseFlash switch the hardware flash but leave cameraFlash alone, so the
     * user's choice survives a pause. Both return early when the camera is not open or the flash
     * was not chosen.
     */
    private void resumeFlash() {
        if(!checkCamera() || !cameraFlash) {
            return;
        }

        CustomLog.d(LOG_TAG, "Resuming Flash" + camera);
        // The action is cold until subscribed; subscribing here runs it, and the result is only
        // logged.
        camera.action().flashAction(true)
                .subscribe(new Subscriber<RxCamera>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        CustomLog.d(LOG_TAG, "open flash error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(RxCamera rxCamera) {
                        CustomLog.d(LOG_TAG, "open flash");
                    }
                });
    }

    /**
     * openFlash and closeFlash are the user's toggle. Each updates cameraFlash only in onNext,
     * after the action has succeeded.
     */
    private void openFlash() {
        if(!checkCamera()) {
            return;
        }

        CustomLog.d(LOG_TAG, "Opening Flash" + camera);
        camera.action().flashAction(true)
                .subscribe(new Subscriber<RxCamera>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        CustomLog.d(LOG_TAG, "open flash error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(RxCamera rxCamera) {
                        cameraFlash = true;
                        CustomLog.d(LOG_TAG, "open flash");
                    }
                });
    }

    private void pauseFlash() {
        if(!checkCamera() || !cameraFlash) {
            return;
        }

        CustomLog.d(LOG_TAG, "Pausing Flash");
        // Turns the hardware off while cameraFlash stays true, so the next resume restores it.
        camera.action().flashAction(false)
                .subscribe(new Subscriber<RxCamera>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        CustomLog.d(LOG_TAG, "close flash error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(RxCamera rxCamera) {
                        CustomLog.d(LOG_TAG, "close flash");
                    }
                });
    }

    private void closeFlash() {
        if(!checkCamera()) {
            return;
        }

        CustomLog.d(LOG_TAG, "Closing Flash" + camera);
        camera.action().flashAction(false).
                subscribe(new Subscriber<RxCamera>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        CustomLog.d(LOG_TAG, "close flash error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(RxCamera rxCamera) {
                        cameraFlash = false;
                        CustomLog.d(LOG_TAG, "close flash");
                    }
                });
    }

    /**
     * Converts a texture view point into one focus and metering area and applies both; x and y are
     * in view pixels.
     */
    private void focusCamera(int x, int y) {

        if(!checkCamera()) {
            return;
        }

        Point point = new Point(x, y);
        // The library maps the point into camera area coordinates relative to the view's current
        // size, with 100 as its area size argument.
        Rect areaSizeRect = CameraUtil.transferCameraAreaFromOuterSize(point, new Point(textureView.getWidth(),
                textureView.getHeight()), 100);
        // Weight 1000 is the top of the 1–1000 range that Camera.Area accepts; a single area is
        // used.
        final List<Camera.Area> areas = Collections.singletonList(new Camera.Area(areaSizeRect, 1000));
        // zip waits for both the focus action and the metering action to emit before onNext logs
        // success; an error from either one goes to onError.
        Observable.zip(
                camera.action().areaFocusAction(areas),
                camera.action().areaMeterAction(areas),
                new Func2<RxCamera, RxCamera, Object>() {
                    @Override
                    public Object call(RxCamera rxCamera, RxCamera rxCamera1) {
                        return rxCamera;
                    }
                })
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        CustomLog.d(LOG_TAG, "area focus and metering failed: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        CustomLog.d(LOG_TAG, String.format("area focus and metering success, x: %s, y: %s, area: %s",
                                point.x, point.y, areaSizeRect.toShortString()));
                    }
                });
    }

    private void focusCamera(float x, float y) {
        // Float overload for touch coordinates; the casts truncate fractions toward zero.
        focusCamera((int)x, (int)y);
    }

    private boolean checkCamera() {
        // Both a session object and an open camera are required; camera is null from onPause until
        // the next successful open.
        return (camera != null && camera.isOpenCamera());
    }

    /**
     * Rotates the on-screen controls to counter device rotation while the layout itself stays put.
     * LANDSCAPE uses 270 degrees, REVERSE_LANDSCAPE uses 90, and both portrait values use 0.
     */
    private void updateButtonOrientation(int previousOrientation, int newOrientation) {
        float buttonRotation = 0;

        switch(newOrientation) {
            case ORIENTATION_PORTRAIT:
                break;
            case ORIENTATION_LANDSCAPE:
                buttonRotation = 270;
                break;
            case ORIENTATION_REVERSE_PORTRAIT:
                break;
            case ORIENTATION_REVERSE_LANDSCAPE:
                buttonRotation = 90;
                break;
        }

        takePhotoBtn.setRotation(buttonRotation);
        toggleFlashBtn.setRotation(buttonRotation);
        backBtn.setRotation(buttonRotation);
        cameraNotFound.setRotation(buttonRotation);
        retryPhotoBtn.setRotation(buttonRotation);
        savePhotoBtn.setRotation(buttonRotation);

    }

    /**
     * Places the shutter row and the confirm row in the space below the stretched preview and
     * centres the buttons inside that row.
     */
    private void updateCapturePhotoButtonOffset() {

        // Space left below the preview; it is negative when the stretched preview is taller than
        // the screen.
        int buttonBoundaryHeight = (screenHeight - textureViewHeight);
        int buttonHeight = dipToPixels(100);

        takePhotoContainer.setMinimumHeight(buttonHeight);
        confirmPhotoContainer.setMinimumHeight(buttonHeight);
        // If the space is smaller than one 100 dp row, the row sits at the screen bottom;
        // otherwise it is centred in the space. For example, at 3 px/dp a 1920 screen with a 1440
        // preview leaves 480, at least 300, so the offset is (480-300)/2+1440=1530. A 1800 preview
        // leaves only 120, so the offset is 1920-300=1620.
        int buttonOffset = (buttonBoundaryHeight < buttonHeight) ?
                (screenHeight - buttonHeight) :
                ((buttonBoundaryHeight - buttonHeight) / 2) + textureViewHeight;

        takePhotoContainer.setTranslationY(buttonOffset);
        // Uses the buttons' current measured heights, so the centring is right only after layout
        // has run.
        takePhotoBtn.setTranslationY((buttonHeight - takePhotoBtn.getHeight()) / 2);

        confirmPhotoContainer.setTranslationY(buttonOffset);
        // Save is centred across the screen and retry on the first quarter. For example, on a 1080
        // width with 150 px buttons, save lands at 465 and retry at 195.
        savePhotoBtn.setTranslationX((screenWidth/2) - (savePhotoBtn.getWidth()/2));
        savePhotoBtn.setTranslationY((buttonHeight - savePhotoBtn.getHeight()) / 2);

        retryPhotoBtn.setTranslationX((screenWidth/4) - (retryPhotoBtn.getWidth()/2));
        retryPhotoBtn.setTranslationY((buttonHeight - retryPhotoBtn.getHeight()) / 2);

    }

    private void updateView() {
        // The texture runs first because it sets screenWidth, screenHeight and textureViewHeight,
        // which the button and toolbar layout read.
        updateTextureView();
        updateCapturePhotoButtonOffset();
        updateToolbar();
    }

    private void updateViewOnOrientation(int previousOrientation, int newOrientation) {
        // Orientation changes only move the toolbar and rotate the controls; the texture transform
        // does not depend on orientation.
        updateToolbar();
        updateButtonOrientation(previousOrientation, newOrientation);
    }

    private void updateTextureView() {

        // There is nothing to size until a session exists; the method runs again from openCamera
        // and after the preview starts.
        if(camera==null || textureView==null) {
            return;
        }

        int cameraPreviewWidth = cameraPreviewSize.x;
        int cameraPreviewHeight = cameraPreviewSize.y;
        int targetWidth = textureView.getWidth();
        int targetHeight = textureView.getHeight();
        // The texture view's size is used as the screen size for all later layout.
        screenHeight = targetHeight;
        screenWidth = targetWidth;

        // Guards against zero sizes, which also keeps the divisions below away from zero
        // denominators.
        if(cameraPreviewWidth != 0 && cameraPreviewHeight != 0 && targetWidth != 0 && targetHeight != 0) {

            if(targetHeight > targetWidth) {
                CustomLog.d(LOG_TAG, "Switching camera width and camera height.");
                int temp = cameraPreviewWidth;
                cameraPreviewWidth = cameraPreviewHeight;
                cameraPreviewHeight = temp;
            }

            CustomLog.d(LOG_TAG, "Camera Preview Width: " + cameraPreviewWidth);
            CustomLog.d(LOG_TAG, "Camera Preview Height: " + cameraPreviewHeight);
            CustomLog.d(LOG_TAG, "Texture View Width: " + targetWidth);
            CustomLog.d(LOG_TAG, "Texture View Height: " + targetHeight);

            Matrix matrix = new Matrix();
            Matrix textureMatrix = textureView.getTransform(matrix);

            CustomLog.d(LOG_TAG, "initial textureMatrix: " + textureMatrix.toShortString());
            // x and y are the preview-to-view ratios for each axis. Dividing both by x keeps the
            // width at scale 1 and stretches the height by the ratio of the two ratios. For
            // example, a 720x1280 preview (after the swap) in a 1080x1794 view gives x=0.667 and
            // y=0.713, so the final y is about 1.07.
            float x = (float) cameraPreviewWidth / (float) targetWidth;
            float y = (float) cameraPreviewHeight / (float) targetHeight;
            CustomLog.d(LOG_TAG, "setting scale:");
            CustomLog.d(LOG_TAG, "    x before: " + x);
            CustomLog.d(LOG_TAG, "    y before: " + y);
            y = (float)(y * (1.0 / x));
            x = (float)(x * (1.0 / x));
            CustomLog.d(LOG_TAG, "setting scale:");
            CustomLog.d(LOG_TAG, "    x: " + x);
            CustomLog.d(LOG_TAG, "    y: " + y);
            textureMatrix.setScale(x, y);
            textureMatrix.postTranslate(0, 0);
            textureView.setTransform(textureMatrix);
            // Visible preview height after the stretch; in the example above, 1794 × 1.07 ≈ 1920,
            // taller than the view.
            textureViewHeight = (int) (targetHeight * y);

            CustomLog.d(LOG_TAG, "result textureMatrix: " + textureMatrix.toShortString());

        }
    }

    /**
     * Positions the back and flash buttons by translation from the top-left corner. Each button
     * starts at an anchor edge; a reverse flag means the anchor is the far edge, so the button's
     * width plus twice the 20 dp padding is subtracted from it.
     */
    private void updateToolbar() {

        int backButtonDimen = backBtn.getWidth();
        int toggleButtonDimen = toggleFlashBtn.getWidth();
        int toolbarButtonPadding = dipToPixels(20);

        int backX = 0;
        int backY = 0;
        boolean reverseDirectionBackX = false;
        boolean reverseDirectionBackY = false;

        int toggleX = 0;
        int toggleY = 0;
        boolean reverseDirectionToggleX = false;
        boolean reverseDirectionToggleY = false;

        // PORTRAIT and REVERSE_PORTRAIT put back at the top-left and flash at the top-right.
        // LANDSCAPE puts flash at the top-left and back at the left end of the preview's bottom
        // edge. REVERSE_LANDSCAPE puts back at the top-right and flash at the right end of the
        // preview's bottom edge.
        switch(cameraOrientation) {
            case ORIENTATION_LANDSCAPE:
                backY = textureViewHeight;
                reverseDirectionBackY = true;
                break;
            case ORIENTATION_REVERSE_LANDSCAPE:
                backX = screenWidth;
                reverseDirectionBackX = true;
                toggleX = screenWidth;
                reverseDirectionToggleX = true;
                toggleY = textureViewHeight;
                reverseDirectionToggleY = true;
                break;
            case ORIENTATION_PORTRAIT:
            case ORIENTATION_REVERSE_PORTRAIT:
            default:
                toggleX = screenWidth;
                reverseDirectionToggleX = true;
                break;
        }

        // Example at 3 px/dp with a 144 px button: a right anchor of 1080 gives 1080-144-120=816.
        if (reverseDirectionBackX) {
            backX -= backButtonDimen;
            backX -= toolbarButtonPadding * 2;
        }

        if (reverseDirectionBackY) {
            backY -= backButtonDimen;
            backY -= toolbarButtonPadding * 2;
        }

        if (reverseDirectionToggleX) {
            toggleX -= toggleButtonDimen;
            toggleX -= toolbarButtonPadding * 2;
        }

        if (reverseDirectionToggleY) {
            toggleY -= toggleButtonDimen;
            toggleY -= toolbarButtonPadding * 2;
        }

        int buttonBoundaryHeight = (screenHeight - textureViewHeight);
        int buttonHeight = dipToPixels(100);

        // When the button row would overlap the preview's bottom edge, the bottom-anchored button
        // moves up by one row height plus any overhang. For example, with a 300 px row and a
        // boundary of -120, it moves up by 300+120=420.
        if (buttonBoundaryHeight < buttonHeight) {
            switch(cameraOrientation) {
                case ORIENTATION_PORTRAIT:
                    break;
                case ORIENTATION_LANDSCAPE:
                    backY -= (buttonHeight + (-Math.min(buttonBoundaryHeight, 0)));
                    break;
                case ORIENTATION_REVERSE_PORTRAIT:
                    break;
                case ORIENTATION_REVERSE_LANDSCAPE:
                    toggleY -= (buttonHeight + (-Math.min(buttonBoundaryHeight, 0)));
                    break;
            }

        }

        // Width is used for both offsets, so the subtraction assumes square buttons.
        backBtn.setTranslationX(backX);
        backBtn.setTranslationY(backY);

        toggleFlashBtn.setTranslationX(toggleX);
        toggleFlashBtn.setTranslationY(toggleY);

    }

    private void enableOrientationListener() {
        // Always disables first, so a resume never leaves two listeners registered.
        disableOrientationListener();

        CustomLog.d(LOG_TAG, "Enabling orientationListener");
        // Created at the normal sensor rate. When the device cannot report orientation, the
        // listener is dropped again and the buttons keep their last placement.
        if (orientationListener == null) {
            orientationListener = new CameraActivityOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (orientationListener.canDetectOrientation()) {
            CustomLog.d(LOG_TAG, "Can detect orientation, enabling listener");
            orientationListener.enable();
        } else {
            CustomLog.d(LOG_TAG, "Cannot detect orientation, disabling listener");
            orientationListener.disable();
            orientationListener = null;
        }
    }

    /**
     * Static, so it holds no reference to an activity. It reaches the current activity through
     * getInstance and ignores events once onDestroy has cleared it.
     */
    private static class CameraActivityOrientationEventListener extends OrientationEventListener {

        CameraActivityOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            CameraActivity cameraActivity = CameraActivity.getInstance();
            if(cameraActivity == null) {
                CustomLog.w(LOG_TAG, "Camera activity is null, ignoring orientation change");
                return;
            }
            int previousCameraOrientation = cameraActivity.cameraOrientation;

            // Each band sets its state. Angles in the gaps between bands (30–60, 120–150, 210–240,
            // 300–330) and at the exact band edges leave the state unchanged, so small wobbles
            // near a boundary do not flicker. The value -1 that the platform reports when the
            // device lies flat also matches no band. For example, 100 sets LANDSCAPE, and 45 keeps
            // whatever was set before.
            if (orientation > 60 && orientation < 120 &&
                    cameraActivity.cameraOrientation != ORIENTATION_LANDSCAPE) {
                cameraActivity.cameraOrientation = ORIENTATION_LANDSCAPE;
            }
            else if (orientation > 240 && orientation < 300 &&
                    cameraActivity.cameraOrientation != ORIENTATION_REVERSE_LANDSCAPE) {
                cameraActivity.cameraOrientation = ORIENTATION_REVERSE_LANDSCAPE;
            }
            else if (((orientation > 0 && orientation < 30) || (orientation > 330 && orientation < 360))
                    && cameraActivity.cameraOrientation != ORIENTATION_PORTRAIT) {
                cameraActivity.cameraOrientation = ORIENTATION_PORTRAIT;
            }
            else if (orientation > 150 && orientation < 210 &&
                    cameraActivity.cameraOrientation != ORIENTATION_REVERSE_PORTRAIT) {
                cameraActivity.cameraOrientation = ORIENTATION_REVERSE_PORTRAIT;
            }
            // Layout updates run only on an actual change, not on every sensor event.
            if(previousCameraOrientation!=cameraActivity.cameraOrientation) {
                CustomLog.v(LOG_TAG, "Orientation is " + orientation + " degrees");
                CustomLog.v(LOG_TAG, "Setting camera orientation from: " + previousCameraOrientation +
                        " to: " + cameraActivity.cameraOrientation);
                cameraActivity.updateViewOnOrientation(previousCameraOrientation, cameraActivity.cameraOrientation);
            }
        }

    }

    private void disableOrientationListener() {
        // Safe to call repeatedly; after the first call the field is null and nothing happens.
        if (orientationListener != null) {
            CustomLog.d(LOG_TAG, "Disabling orientationListener");
            orientationListener.disable();
            orientationListener = null;
        }
    }

    /**
     * Tries every pair for equal aspect ratios, accepting the first size either way round. It
     * keeps the pair with the largest area of the size that matters for the mode: the preview size
     * in photo-preview mode, the picture size in photo mode. Ties keep the earlier pair because
     * the comparison is strict.
     */
    private Camera.Size[] getBestRatioOfTwoLists(List<Camera.Size> sizes1, List<Camera.Size> sizes2) {
        int bestArea = 0;

        Camera.Size[] sizes = new Camera.Size[2];

        for (Camera.Size size1 : sizes1) {
            for (Camera.Size size2 : sizes2) {
                // For example, a 4000x3000 picture (1.3333) pairs with a 1440x1080 preview
                // (1.3333) but not with 1920x1080 (1.7778).
                float ratio1rotated = ratio(size1.height, size1.width);
                float ratio1 = ratio(size1.width, size1.height);
                float ratio2 = ratio(size2.width, size2.height);

                int currentArea = cameraMode ==
                        CAMERA_MODE_PHOTO_PREVIEW ?
                        size2.width * size2.height :
                            size1.width * size1.height;

                CustomLog.v(LOG_TAG, "Checking Camera 1: " + size1.width + " x " + size1.height);
                CustomLog.v(LOG_TAG, "Checking Camera 2: " + size2.width + " x " + size2.height);

                if ((floatEquality(ratio1, ratio2) || floatEquality(ratio1rotated, ratio2))
                    && bestArea < currentArea) {
                    bestArea = currentArea;
                    sizes[0] = size1;
                    sizes[1] = size2;
                    CustomLog.d(LOG_TAG, "Found Better solution!");
                    CustomLog.d(LOG_TAG, "Camera 1 Better solution: " + sizes[0].width + " x " + sizes[0].height);
                    CustomLog.d(LOG_TAG, "Camera 2 Better solution: " + sizes[1].width + " x " + sizes[1].height);
                }
            }
        }
        // Without a match both entries stay null and the caller falls back to any size
        if (sizes[0] != null && sizes[1] != null) {
            CustomLog.d(LOG_TAG, "Camera 1 Best solution: " + sizes[0].width + " x " + sizes[0].height);
            CustomLog.d(LOG_TAG, "Camera 2 Best solution: " + sizes[1].width + " x " + sizes[1].height);
        }
        return sizes;
    }

    /**
     * Returns the largest-area size in the list, the first one on ties, and null for an empty
     * list.
     */
    private Camera.Size getBestCameraSize(List<Camera.Size> sizes) {
        int bestArea = 0;
        Camera.Size bestSize = null;
        for(Camera.Size size : sizes) {
            CustomLog.d(LOG_TAG, "Found preview size: " + size.width + " x " + size.height);
            int currentArea = size.width * size.height;
            if(bestArea < currentArea) {
                bestArea = currentArea;
                bestSize = size;
            }
        }
        return bestSize;
    }

    private boolean floatEquality(float a, float b) {
        // Float ratios rarely compare exactly, so a tolerance of 0.0001 is used; 1280/720 and
        // 1920/1080 both give about 1.77778 and match.
        double e = 0.0001;
        return (Math.abs(a - b) < e);
    }

    private int dipToPixels(float dip) {
        // Converts density-independent pixels to whole pixels for this display; 100 dp at density
        // 3.0 gives 300.
        return Math.round(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dip,
                        getResources().getDisplayMetrics()
                )
        );
    }

    private float ratio(int a, int b) {
        // Float division, so 16/9 yields about 1.7778 rather than 1.
        return ((float)a / (float)b);
    }

    public void setBitmapOrientation(int orientation) {
        CustomLog.d(LOG_TAG, "Updating bitmapOrientation: " + bitmapOrientation);
        // Called at capture; the stored value later feeds the save button's orientation choice.
        bitmapOrientation = orientation;
    }

    public void setBitmap(Bitmap bitmap) {
        // Replaces the reference without recycling the previous bitmap. The argument must be
        // non-null because its size is logged.
        CustomLog.d(LOG_TAG, "Updating bitmap: " + bitmap.getWidth() + " x " + bitmap.getHeight());
        this.bitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap, int bitmapOrientation) {
        // Used by preview capture to store the image and its orientation together.
        setBitmap(bitmap);
        setBitmapOrientation(bitmapOrientation);
    }

    public void setSavePhotoBtnPressed(Boolean savePhotoBtnPressed) {
        // Within this class it is only set to true; clearing it re-enables the save button.
        this.savePhotoBtnPressed = savePhotoBtnPressed;
    }

    public void setImageStreamStarted() {
        CustomLog.d(LOG_TAG, "First frame of image data received. Setting imageStreamStarted flag.");
        // Setting this flag is what unlocks capturePhoto for the current session.
        imageStreamStarted = true;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getBitmapQuality() {
        return bitmapQuality;
    }

    public int getBitmapForcedOrientation() {
        return bitmapForcedOrientation;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public int getThumbnailQuality() {
        return thumbnailQuality;
    }

    public void setBitmapKey(String bitmapKey) {
        this.bitmapKey = bitmapKey;
    }

    public String getBitmapKey() {
        return bitmapKey;
    }

    public String getBitmapKeyOriginal() {
        // Launch-time key from the extras, unaffected by setBitmapKey.
        return bitmapKeyOriginal;
    }

    public boolean getIsDocumentScanner() {
        return isDocumentScanner;
    }

    public int getFilterInitial() {
        return filterInitial;
    }

    public boolean getFilterShowOriginalButton() {
        return filterShowOriginalButton;
    }

    public boolean getFilterShowGrayModeButton() {
        return filterShowGrayModeButton;
    }

    public boolean getFilterShowBlackAndWhiteButton() {
        return filterShowBlackAndWhiteButton;
    }

    public boolean getFilterShowRotateButton() {
        return filterShowRotateButton;
    }

    public boolean fragmentsAreVisible() {
        // Fragments are looked up by a tag equal to their Class.toString(), so they are found only
        // when added under that same tag. A fragment that is added but not visible does not count.
        Fragment scanFragment = getSupportFragmentManager().findFragmentByTag(CameraScanFragment.class.toString());
        Fragment filterFragment = getSupportFragmentManager().findFragmentByTag(CameraFilterFragment.class.toString());
        return (scanFragment!=null && scanFragment.isVisible()) ||
                (filterFragment!=null && filterFragment.isVisible());
    }

    public CameraScanFragment getCameraScanFragment() {
        Fragment scanFragment = getSupportFragmentManager().findFragmentByTag(CameraScanFragment.class.toString());
        CameraScanFragment cameraScanFragment = null;
        // Returns null when the tag is absent or belongs to a fragment of another type.
        if(scanFragment instanceof CameraScanFragment) {
            cameraScanFragment = (CameraScanFragment) scanFragment;
        }
        return cameraScanFragment;
    }

    public void showProgressDialog(String message)
    {
        // Creates a new dialog on every call and keeps only the latest one in the field, so
        // dismissDialog closes only the most recent dialog.
        progressDialogFragment = new ProgressDialogFragment(message);
        FragmentManager fragmentManager = getSupportFragmentManager();
        progressDialogFragment.show(fragmentManager, ProgressDialogFragment.class.toString());
    }

    public void dismissDialog()
    {
        // dismissAllowingStateLoss avoids the IllegalStateException that dismiss throws after
        // state has been saved. With no dialog ever shown, the call does nothing.
        if (progressDialogFragment != null)
            progressDialogFragment.dismissAllowingStateLoss();
    }

    private void showCameraNotFoundErrorMessage() {
    }

}
