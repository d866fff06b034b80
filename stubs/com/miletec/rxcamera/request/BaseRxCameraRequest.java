// Stand-in for the camera library's BaseRxCameraRequest (com.miletec.rxcamera, not served by any
// registry): written from the app's callers (the project's SuccessiveDataRequest extends it).
package com.miletec.rxcamera.request;

import com.miletec.rxcamera.RxCamera;
import com.miletec.rxcamera.RxCameraData;

import rx.Observable;

/**
 * A request for camera data on an open RxCamera.
 */
public abstract class BaseRxCameraRequest {

    protected RxCamera rxCamera;

    public BaseRxCameraRequest(RxCamera rxCamera) {
        this.rxCamera = rxCamera;
    }

    public abstract Observable<RxCameraData> get();
}
