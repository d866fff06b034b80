// Stand-in for the camera library's OnRxCameraPreviewFrameCallback (com.miletec.rxcamera, not served
// by any registry): written from the app's callers.
package com.miletec.rxcamera;

/**
 * Receives every preview frame of the camera while installed with
 * {@link RxCamera#installPreviewCallback(OnRxCameraPreviewFrameCallback)}.
 */
public interface OnRxCameraPreviewFrameCallback {
    void onPreviewFrame(byte[] data);
}
