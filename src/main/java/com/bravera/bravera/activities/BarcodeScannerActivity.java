package com.bravera.bravera.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Simple subclass of {@link CaptureActivity}.
 */
public class BarcodeScannerActivity extends CaptureActivity {
}
