package com.bravera.bravera.helpers;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.receivers.BarcodeReceiver;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads NFC tags delivered to XWalkViewActivity and hands their content to the page the same way
 * as scanned barcodes.
 */
public class NfcUtilities {

    public static final String LOG_TAG = "NfcUtilities";

    /**
     * Handles NDEF, TECH and TAG discovered intents; any other intent is ignored. The text of the
     * first NDEF text record is used, otherwise the tag id as a hex string.
     */
    public static void handleNfcIntent(XWalkViewActivity activity, Intent intent) {
        String action = intent.getAction();

        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) &&
                !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) &&
                !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            CustomLog.v(LOG_TAG, "Ignoring intent that is not an NFC tag: " + action);
            return;
        }

        CustomLog.d(LOG_TAG, "NFC tag discovered with action: " + action);

        String tagContent = readNdefText(intent);
        if (Utilities.stringIsEmpty(tagContent)) {
            tagContent = Utilities.bytesToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
            CustomLog.d(LOG_TAG, "No NDEF text on the tag, using the tag id: " + tagContent);
        }

        if (Utilities.stringIsEmpty(tagContent)) {
            CustomLog.w(LOG_TAG, "NFC tag had neither NDEF text nor an id, nothing to hand to the page");
            return;
        }

        BarcodeReceiver.handleBarcode(activity, tagContent);
    }

    /**
     * Returns the text of the first well-known text record in the intent's NDEF messages, or null.
     */
    private static String readNdefText(Intent intent) {
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages == null) {
            return null;
        }

        for (Parcelable rawMessage : rawMessages) {
            if (!(rawMessage instanceof NdefMessage)) {
                continue;
            }
            for (NdefRecord record : ((NdefMessage) rawMessage).getRecords()) {
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN &&
                        Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    String text = decodeTextRecord(record.getPayload());
                    if (text != null) {
                        return text;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A text record payload is a status byte (bit 7 set for UTF-16, bits 0-5 the length of the
     * language code), the language code, then the text.
     */
    private static String decodeTextRecord(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return null;
        }

        int status = payload[0] & 0xFF;
        Charset charset = Charset.forName((status & 0x80) == 0 ? "UTF-8" : "UTF-16");
        int languageCodeLength = status & 0x3F;
        int textStart = 1 + languageCodeLength;
        if (textStart > payload.length) {
            return null;
        }

        return new String(payload, textStart, payload.length - textStart, charset);
    }
}
