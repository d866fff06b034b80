// Stand-in for the camera library's RxCameraData (com.miletec.rxcamera, not served by any
// registry): written from the app's callers.
package com.miletec.rxcamera;

import android.graphics.Matrix;

/**
 * One preview frame and the matrix that turns it upright.
 */
public class RxCameraData {
    public byte[] cameraData;
    public Matrix rotateMatrix;
}
