// Stand-in for the camera library's CameraDataNullException (com.miletec.rxcamera, not served by
// any registry): written from the app's callers.
package com.miletec.rxcamera.error;

/**
 * The camera delivered a null or empty frame.
 */
public class CameraDataNullException extends Exception {
    public CameraDataNullException() {
        super("the camera data is null or empty");
    }
}
