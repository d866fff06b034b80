/*
 * Connects to a Honeywell barcode scanner through AidcManager and forwards each scanned barcode to
 * BarcodeReceiver.handleBarcode, passing the current XWalkViewActivity instance. Creation is
 * asynchronous: the constructor only starts AidcManager.create, and the reader is set up inside
 * the callback. That setup disables Code 39, enables Data Matrix, sets automatic trigger control,
 * registers this object as barcode and trigger listener, and claims the reader. release() undoes
 * the setup and nulls both fields.
 */
package com.bravera.bravera.helpers.barcode;

import android.content.Context;
import android.widget.Toast;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.receivers.BarcodeReceiver;

public class Honeywell implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {

    private static final String LOG_TAG = "PFHoneywell";

    private AidcManager manager;
    private BarcodeReader barcodeReader;

    public Honeywell(final Context context) {
        try {
            CustomLog.i(LOG_TAG, "Attempting to create a Honeywell AidcManager");
            // manager and barcodeReader stay null until onCreated runs, so a release() called
            // before then does nothing.
            AidcManager.create(context, new AidcManager.CreatedCallback() {
                @Override
                public void onCreated(AidcManager aidcManager) {

                    CustomLog.i(LOG_TAG, "Successfully created a Honeywell AidcManager, this probably means this is a Honeywell device");

                    manager = aidcManager;
                    barcodeReader = manager.createBarcodeReader();

                    try {
                        // All three properties share one try block, so if one is unsupported the
                        // ones after it are skipped. The listeners are still added and the claim
                        // is still attempted.
                        barcodeReader.setProperty("DEC_CODE39_ENABLED", false);
                        barcodeReader.setProperty("DEC_DATAMATRIX_ENABLED", true);
                        barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
                    } catch (UnsupportedPropertyException ex) {
                        Toast.makeText(context, "Failed to apply properties", Toast.LENGTH_SHORT).show();
                    }

                    barcodeReader.addBarcodeListener(Honeywell.this);
                    barcodeReader.addTriggerListener(Honeywell.this);

                    try {
                        // If the claim fails, the listeners stay registered but the reader is left
                        // unclaimed; the failure is logged and shown as a toast.
                        barcodeReader.claim();
                    } catch (ScannerUnavailableException e) {
                        CustomLog.exception(LOG_TAG, e);
                        CustomLog.e(LOG_TAG, "Failed to claim Honeywell barcode reader");
                        Toast.makeText(context, "Honeywell Barcode Scanner Unavailable", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            // When create throws, both fields stay null and the code treats the device as having
            // no Honeywell scanner.
            CustomLog.w(LOG_TAG, "Failed to setup Honeywell barcode reader: " + e.getMessage());
            CustomLog.w(LOG_TAG, "This  probably means this isn't a Honeywell device");
        }
    }


    @Override
    public void onBarcodeEvent(BarcodeReadEvent event) {
        final String barcode = event.getBarcodeData();
        CustomLog.d(LOG_TAG, "Received barcode from Honeywell: " + barcode);
        BarcodeReceiver.handleBarcode(XWalkViewActivity.getInstance(), barcode);
    }


    @Override
    public void onFailureEvent(BarcodeFailureEvent event) {
        CustomLog.d(LOG_TAG, "Honeywell Barcode Scan was triggered but failed to scan a barcode");
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent event) {
        CustomLog.v(LOG_TAG, "Honeywell Barcode Scan Triggered");
    }

    public void release() {
        // Each field is set to null after it is closed, so a second call to release() does
        // nothing.
        if (manager != null) {
            manager.close();
            manager = null;
        }
        if (barcodeReader != null) {
            barcodeReader.removeTriggerListener(this);
            barcodeReader.removeBarcodeListener(this);

            barcodeReader.release();
            barcodeReader.close();
            barcodeReader = null;
        }
    }
}
