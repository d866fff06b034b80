// Stand-in for the Honeywell scanner SDK's BarcodeReader (com.honeywell.aidc), which is not served here.
// Reads reach its listeners when a run calls AidcManager.pressTrigger while this reader is claimed.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.List;

public final class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> triggerListeners = new ArrayList<>();

    BarcodeReader() {
    }

    /** Every property is accepted and has no effect on the stand-in. */
    public void setProperty(String name, boolean value) throws UnsupportedPropertyException {
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
    }

    /**
     * Here this never throws ScannerUnavailableException and simply takes the scanner from
     * whichever reader held it; the Honeywell SDK throws when the scanner cannot be claimed.
     */
    public void claim() throws ScannerUnavailableException {
        AidcManager.claimedReader = this;
    }

    public void release() {
        if (AidcManager.claimedReader == this) {
            AidcManager.claimedReader = null;
        }
    }

    public void close() {
        release();
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    void deliver(String code) {
        for (TriggerListener listener : new ArrayList<>(triggerListeners)) {
            listener.onTriggerEvent(new TriggerStateChangeEvent());
        }
        for (BarcodeListener listener : new ArrayList<>(barcodeListeners)) {
            listener.onBarcodeEvent(new BarcodeReadEvent(code));
        }
    }
}
