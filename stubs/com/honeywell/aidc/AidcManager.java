// Stand-in for the Honeywell scanner SDK's AidcManager (com.honeywell.aidc), which is not served here.
// This stand-in is the scanner device: a run presses its trigger with pressTrigger(code).
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    // The reader that currently holds the scanner (set by BarcodeReader.claim, cleared by release).
    static BarcodeReader claimedReader;

    private AidcManager() {
    }

    /** Calls back onCreated with a new manager, later on the main looper as the device service would. */
    public static void create(Context context, final CreatedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCreated(new AidcManager());
            }
        });
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }

    public void close() {
    }

    /**
     * Presses the scanner's trigger over a barcode holding code: on the main looper the claimed
     * reader's trigger listeners get a TriggerStateChangeEvent, then its barcode listeners get a
     * BarcodeReadEvent with code. Returns false (and delivers nothing) when no reader is claimed.
     */
    public static boolean pressTrigger(final String code) {
        final BarcodeReader reader = claimedReader;
        if (reader == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                reader.deliver(code);
            }
        });
        return true;
    }
}
