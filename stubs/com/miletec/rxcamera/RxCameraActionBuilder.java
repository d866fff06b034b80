// Stand-in for the camera library's action builder (com.miletec.rxcamera, not served by any
// registry): what RxCamera.action() returns, written from the app's callers.
package com.miletec.rxcamera;

import android.hardware.Camera;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Changes settings of an open RxCamera. Each Observable emits the RxCamera once the change is
 * made, or an error.
 */
public class RxCameraActionBuilder {

    private final RxCamera rxCamera;

    RxCameraActionBuilder(RxCamera rxCamera) {
        this.rxCamera = rxCamera;
    }

    /**
     * Torch on (flash lit continuously) or off.
     */
    public Observable<RxCamera> flashAction(final boolean isOn) {
        return Observable.create(new Observable.OnSubscribe<RxCamera>() {
            @Override
            public void call(Subscriber<? super RxCamera> subscriber) {
                try {
                    Camera camera = nativeCamera();
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(isOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.onNext(rxCamera);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Focuses on areas: auto focus mode, the areas as focus areas, then an auto focus run. Emits
     * when the run reports focus, an error when it fails.
     */
    public Observable<RxCamera> areaFocusAction(final List<Camera.Area> areas) {
        return Observable.create(new Observable.OnSubscribe<RxCamera>() {
            @Override
            public void call(final Subscriber<? super RxCamera> subscriber) {
                try {
                    Camera camera = nativeCamera();
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getMaxNumFocusAreas() < areas.size()) {
                        subscriber.onError(new UnsupportedOperationException("The camera does not support "
                                + areas.size() + " focus areas"));
                        return;
                    }
                    camera.cancelAutoFocus();
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                    parameters.setFocusAreas(areas);
                    camera.setParameters(parameters);
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera focusedCamera) {
                            if (success) {
                                subscriber.onNext(rxCamera);
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new RuntimeException("Auto focus failed"));
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Sets areas as the metering areas (exposure is measured there).
     */
    public Observable<RxCamera> areaMeterAction(final List<Camera.Area> areas) {
        return Observable.create(new Observable.OnSubscribe<RxCamera>() {
            @Override
            public void call(Subscriber<? super RxCamera> subscriber) {
                try {
                    Camera camera = nativeCamera();
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getMaxNumMeteringAreas() < areas.size()) {
                        subscriber.onError(new UnsupportedOperationException("The camera does not support "
                                + areas.size() + " metering areas"));
                        return;
                    }
                    parameters.setMeteringAreas(areas);
                    camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.onNext(rxCamera);
                subscriber.onCompleted();
            }
        });
    }

    private Camera nativeCamera() {
        if (!rxCamera.isOpenCamera()) {
            throw new IllegalStateException("The camera is not open");
        }
        return rxCamera.getNativeCamera();
    }
}
