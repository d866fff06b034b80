/*
 * Part of the host launcher (see Launcher.java and HostDevice's nfc command): the device's NFC adapter
 * keeps whether foreground dispatch is on, and, as the platform's adapter does, refuses to enable it
 * without a PendingIntent (NullPointerException).
 */
package host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

@Implements(NfcAdapter.class)
public class HostNfc extends ShadowNfcAdapter {

    /** The activity that foreground dispatch sends tags to, or null when it is off. */
    Activity dispatchTo;

    @Implementation
    protected void enableForegroundDispatch(Activity activity, PendingIntent intent, IntentFilter[] filters, String[][] techLists) {
        if (activity == null || intent == null) {
            throw new NullPointerException();
        }
        super.enableForegroundDispatch(activity, intent, filters, techLists);
        dispatchTo = activity;
    }

    @Implementation
    protected void disableForegroundDispatch(Activity activity) {
        super.disableForegroundDispatch(activity);
        dispatchTo = null;
    }
}
