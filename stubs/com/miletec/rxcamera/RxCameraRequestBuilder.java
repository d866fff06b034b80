// Stand-in for the camera library's request builder (com.miletec.rxcamera, not served by any
// registry): what RxCamera.request() returns, written from the app's callers.
package com.miletec.rxcamera;

import com.miletec.rxcamera.request.SuccessiveDataRequest;

import rx.Observable;

/**
 * Builds data requests on an open RxCamera.
 */
public class RxCameraRequestBuilder {

    private final RxCamera rxCamera;

    RxCameraRequestBuilder(RxCamera rxCamera) {
        this.rxCamera = rxCamera;
    }

    /**
     * Every preview frame, one RxCameraData each, until unsubscribed.
     */
    public Observable<RxCameraData> successiveDataRequest() {
        return new SuccessiveDataRequest(rxCamera).get();
    }
}
