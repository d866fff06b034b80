// Stand-in for the Honeywell scanner SDK's BarcodeFailureEvent (com.honeywell.aidc), which is not served here.
// The stand-in scanner never fails a read, so none is ever made.
package com.honeywell.aidc;

public final class BarcodeFailureEvent {

    private BarcodeFailureEvent() {
    }
}
