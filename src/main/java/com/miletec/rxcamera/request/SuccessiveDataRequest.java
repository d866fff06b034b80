/*
 * Turns camera preview frames into an Observable stream. Subscribing installs this object as the
 * camera's preview callback, and each frame passed to onPreviewFrame is wrapped with the camera's
 * rotate matrix and pushed to the stored subscriber. Unsubscribing or termination uninstalls the
 * callback. The subscriber field and the install flag are the state shared between get() and the
 * frame callback.
 */
package com.miletec.rxcamera.request;

import com.miletec.rxcamera.OnRxCameraPreviewFrameCallback;
import com.miletec.rxcamera.RxCamera;
import com.miletec.rxcamera.RxCameraData;
import com.miletec.rxcamera.error.CameraDataNullException;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;

public class SuccessiveDataRequest extends BaseRxCameraRequest
        implements OnRxCameraPreviewFrameCallback {

    /**
     * Stops the callback from being installed twice; both teardown paths reset it, so a later
     * subscription installs it again.
     */
    private boolean isInstallSuccessivePreviewCallback = false;
    private Subscriber<? super RxCameraData> successiveDataSubscriber = null;

    public SuccessiveDataRequest(RxCamera rxCamera) {
        super(rxCamera);
    }

    @Override public Observable<RxCameraData> get() {
        return Observable.create(new Observable.OnSubscribe<RxCameraData>() {
            @Override public void call(Subscriber<? super RxCameraData> subscriber) {
                // Only one subscriber is held, so a later subscription replaces the earlier one
                // and only it receives frames.
                successiveDataSubscriber = subscriber;
            }
        }).doOnUnsubscribe(new Action0() {
            @Override public void call() {
                rxCamera.uninstallPreviewCallback(SuccessiveDataRequest.this);
                isInstallSuccessivePreviewCallback = false;
            }
        }).doOnSubscribe(new Action0() {
            @Override public void call() {
                if (!isInstallSuccessivePreviewCallback) {
                    rxCamera.installPreviewCallback(SuccessiveDataRequest.this);
                    isInstallSuccessivePreviewCallback = true;
                }
            }
        }).doOnTerminate(new Action0() {
            @Override public void call() {
                rxCamera.uninstallPreviewCallback(SuccessiveDataRequest.this);
                isInstallSuccessivePreviewCallback = false;
            }
        });
    }

    @Override public void onPreviewFrame(byte[] cameraData) {
        // Frames are dropped without error while there is no live subscriber or the camera is
        // closed.
        if (successiveDataSubscriber == null
                || successiveDataSubscriber.isUnsubscribed()
                || !rxCamera.isOpenCamera()) {
            return;
        }

        if (cameraData == null || cameraData.length == 0) {
            // onError ends the stream, which runs the doOnTerminate action and uninstalls the
            // callback.
            successiveDataSubscriber.onError(new CameraDataNullException());
            return;
        }

        RxCameraData data = new RxCameraData();
        data.cameraData = cameraData;
        data.rotateMatrix = rxCamera.getRotateMatrix();
        successiveDataSubscriber.onNext(data);
    }
}
