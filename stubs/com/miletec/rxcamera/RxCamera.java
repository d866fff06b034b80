// Stand-in for the camera library's RxCamera (com.miletec.rxcamera, not served by any registry): a
// small working replacement on android.hardware.Camera with RxJava 1, written from the app's
// callers.
package com.miletec.rxcamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.miletec.rxcamera.config.RxCameraConfig;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.Subscriber;

/**
 * One opened camera. open() opens it, bindTexture() shows the preview on a TextureView once the
 * view's surface is available, startPreview() starts it. Every Observable does its work when
 * subscribed, on the subscribing thread.
 */
public class RxCamera {

    private final Context context;
    private final RxCameraConfig config;

    private Camera camera;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private boolean isOpenCamera = false;
    private boolean isBindSurface = false;

    /**
     * Installed frame callbacks; a copy-on-write list because a callback may uninstall itself
     * while frames are handed out.
     */
    private final List<OnRxCameraPreviewFrameCallback> previewCallbacks = new CopyOnWriteArrayList<>();

    private RxCamera(Context context, RxCameraConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Opens the first camera facing the configured way. Emits the RxCamera, or an error when
     * there is no such camera or it cannot be opened.
     */
    public static Observable<RxCamera> open(final Context context, final RxCameraConfig config) {
        return Observable.create(new Observable.OnSubscribe<RxCamera>() {
            @Override
            public void call(Subscriber<? super RxCamera> subscriber) {
                RxCamera rxCamera = new RxCamera(context, config);
                try {
                    rxCamera.openCamera();
                } catch (RuntimeException e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.onNext(rxCamera);
                subscriber.onCompleted();
            }
        });
    }

    private void openCamera() {
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == config.facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new RuntimeException("No camera with facing " + config.facing + " found");
        }

        camera = Camera.open(cameraId);
        if (camera == null) {
            throw new RuntimeException("Camera " + cameraId + " could not be opened");
        }
        camera.setDisplayOrientation(getDisplayOrientation());

        if (config.isAutoFocus) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
            }
        }
        isOpenCamera = true;
    }

    /**
     * Degrees the preview is turned so it shows upright on the current display rotation.
     */
    private int getDisplayOrientation() {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    /**
     * Shows the preview on textureView. Emits once the view's surface is available and set as
     * the preview texture: at once if it is available already, otherwise (with
     * setHandleSurfaceEvent(true)) when the view reports it.
     */
    public Observable<RxCamera> bindTexture(final TextureView textureView) {
        return Observable.create(new Observable.OnSubscribe<RxCamera>() {
            @Override
            public void call(final Subscriber<? super RxCamera> subscriber) {
                if (textureView.isAvailable()) {
                    bindSurfaceTexture(textureView.getSurfaceTexture(), subscriber);
                } else if (config.isHandleSurfaceEvent) {
                    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            bindSurfaceTexture(surface, subscriber);
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            isBindSurface = false;
                            return true;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                        }
                    });
                } else {
                    subscriber.onError(new IllegalStateException("The TextureView's surface is not available"));
                }
            }
        });
    }

    private void bindSurfaceTexture(SurfaceTexture surfaceTexture, Subscriber<? super RxCamera> subscriber) {
        if (!isOpenCamera) {
            subscriber.onError(new IllegalStateException("The camera is not open"));
            return;
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException | RuntimeException e) {
            subscriber.onError(e);
            return;
        }
        isBindSurface = true;
        subscriber.onNext(this);
        subscriber.onCompleted();
    }

    public Observable<RxCamera> startPreview() {
        return Observable.create(new Observable.OnSubscribe<RxCamera>() {
            @Override
            public void call(Subscriber<? super RxCamera> subscriber) {
                if (!isOpenCamera || !isBindSurface) {
                    subscriber.onError(new IllegalStateException("The camera is not open or has no surface"));
                    return;
                }
                try {
                    camera.startPreview();
                } catch (RuntimeException e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.onNext(RxCamera.this);
                subscriber.onCompleted();
            }
        });
    }

    public boolean isOpenCamera() {
        return isOpenCamera;
    }

    public boolean isBindSurface() {
        return isBindSurface;
    }

    public Camera getNativeCamera() {
        return camera;
    }

    /**
     * Turns a preview frame upright: the camera's mounting angle, mirrored for a front camera.
     */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        matrix.postRotate(cameraInfo.orientation);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
        }
        return matrix;
    }

    /**
     * Hands every preview frame to callback. The first install allocates the frame buffer for
     * the current preview size and format (this may throw OutOfMemoryError) and starts
     * receiving frames from the camera.
     */
    public void installPreviewCallback(OnRxCameraPreviewFrameCallback callback) {
        if (previewCallbacks.isEmpty()) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = parameters.getPreviewSize();
            int bitsPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            byte[] buffer = new byte[previewSize.width * previewSize.height * bitsPerPixel / 8];
            camera.addCallbackBuffer(buffer);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    for (OnRxCameraPreviewFrameCallback previewCallback : previewCallbacks) {
                        previewCallback.onPreviewFrame(data);
                    }
                    // The buffer goes back to the camera for the next frame.
                    if (isOpenCamera && data != null && !previewCallbacks.isEmpty()) {
                        camera.addCallbackBuffer(data);
                    }
                }
            });
        }
        previewCallbacks.add(callback);
    }

    public void uninstallPreviewCallback(OnRxCameraPreviewFrameCallback callback) {
        previewCallbacks.remove(callback);
        if (previewCallbacks.isEmpty() && isOpenCamera) {
            camera.setPreviewCallbackWithBuffer(null);
        }
    }

    /**
     * Stops the preview and releases the camera. Does nothing when it is closed already.
     */
    public void closeCamera() {
        if (!isOpenCamera) {
            return;
        }
        isOpenCamera = false;
        isBindSurface = false;
        previewCallbacks.clear();
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
    }

    public RxCameraActionBuilder action() {
        return new RxCameraActionBuilder(this);
    }

    public RxCameraRequestBuilder request() {
        return new RxCameraRequestBuilder(this);
    }
}
