// Stand-in for the camera library's RxCameraConfigChooser (com.miletec.rxcamera, not served by any
// registry): written from the app's callers.
package com.miletec.rxcamera.config;

import android.hardware.Camera;

/**
 * Builder of {@link RxCameraConfig}: obtain(), the settings, then get().
 */
public class RxCameraConfigChooser {

    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean isAutoFocus = false;
    private boolean isHandleSurfaceEvent = false;

    private RxCameraConfigChooser() {
    }

    public static RxCameraConfigChooser obtain() {
        return new RxCameraConfigChooser();
    }

    public RxCameraConfigChooser useBackCamera() {
        facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        return this;
    }

    public RxCameraConfigChooser setAutoFocus(boolean autoFocus) {
        isAutoFocus = autoFocus;
        return this;
    }

    public RxCameraConfigChooser setHandleSurfaceEvent(boolean handleSurfaceEvent) {
        isHandleSurfaceEvent = handleSurfaceEvent;
        return this;
    }

    public RxCameraConfig get() {
        return new RxCameraConfig(facing, isAutoFocus, isHandleSurfaceEvent);
    }
}
