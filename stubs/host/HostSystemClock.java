/*
 * Part of the host launcher (see Launcher.java): SystemClock.sleep waits in real time, as on a device,
 * so that a background thread that polls with it leaves the page engine time to answer; Robolectric's
 * own clock only jumps ahead. The host's settling moves the clock along with real time.
 */
package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
