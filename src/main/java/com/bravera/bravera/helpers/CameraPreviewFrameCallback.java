/*
 * Receives camera preview frames, touches the preview TextureView's opacity on a ten-frame cycle,
 * and tells the camera activity once that the image stream has started. The frame bytes themselves
 * are never read.
 */
package com.bravera.bravera.helpers;

import android.view.TextureView;

import com.bravera.bravera.activities.CameraActivity;
import com.miletec.rxcamera.OnRxCameraPreviewFrameCallback;

public class CameraPreviewFrameCallback implements OnRxCameraPreviewFrameCallback {
    private TextureView textureView = null;
    private int count;
    private boolean firstFrameReceived;

    public CameraPreviewFrameCallback(TextureView textureView) {
        this.textureView = textureView;
        this.count = 0;
        this.firstFrameReceived = false;
    }

    @Override
    public void onPreviewFrame(byte[] bytes) {
        if (count == 0) {
            // toggle the opacity twice every 10 frames, leaving it unchanged but touching the view
            textureView.setOpaque(!textureView.isOpaque());
            textureView.setOpaque(!textureView.isOpaque());
        }

        // count runs 0 to 9, so the opacity toggle happens on frames 1, 11, 21 and so on.
        count = (count + 1) % 10;

        CameraActivity cameraActivity = CameraActivity.getInstance();
        // If the activity instance is still null, the flag stays false and the notification is
        // retried on later frames.
        if (!firstFrameReceived && cameraActivity != null) {
            firstFrameReceived = true;
            cameraActivity.setImageStreamStarted();
        }
    }
}
