// Stand-in for the camera library's RxCameraConfig (com.miletec.rxcamera, not served by any
// registry): written from the app's callers.
package com.miletec.rxcamera.config;

/**
 * How RxCamera opens the camera. Made by {@link RxCameraConfigChooser}.
 */
public class RxCameraConfig {

    /**
     * Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
     */
    public final int facing;
    /**
     * Puts the camera in FOCUS_MODE_AUTO when it opens, where supported.
     */
    public final boolean isAutoFocus;
    /**
     * Lets RxCamera listen to the TextureView and bind the camera once its surface is available.
     */
    public final boolean isHandleSurfaceEvent;

    RxCameraConfig(int facing, boolean isAutoFocus, boolean isHandleSurfaceEvent) {
        this.facing = facing;
        this.isAutoFocus = isAutoFocus;
        this.isHandleSurfaceEvent = isHandleSurfaceEvent;
    }

    @Override
    public String toString() {
        return "RxCameraConfig{facing=" + facing + ", isAutoFocus=" + isAutoFocus
                + ", isHandleSurfaceEvent=" + isHandleSurfaceEvent + "}";
    }
}
