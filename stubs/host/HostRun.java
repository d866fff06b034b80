/*
 * Stands in for the Android device and its user (part of the host launcher, see Launcher.java).
 * Inside the Robolectric host it launches the app's launcher activity from the manifest, then plays
 * the page's JavaScript by reading standard input, one call per line,
 * "<bridge method> <JSON array of arguments>", or a command of the user (HostUser) or the device
 * (HostDevice), and prints what the app does, with the app's log (LOG).
 * Between lines it runs the main looper and background work until they are idle. "quit" or the end
 * of input stops it.
 */
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                // the app's own log lines; CustomLog tags them "PF <seconds> <tag>"
                if (line.contains("/PF ")) {
                    Host.print("LOG", line);
                    HostLogcat.keep(line);
                }
            }
        };
        Host host = new Host();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, Boolean.getBoolean("host.nfc"));
        host.launchApp();
        host.settle();
        if (host.ended()) {
            Host.print("HOST", "the app ended its process");
            return;
        }

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1);
            if (!HostUser.command(host, line) && !HostDevice.command(host, line)
                    && !HostPush.command(method, rest) && !HostDialog.command(method, rest)) {
                host.callBridge(method, new JSONArray(space < 0 ? "[]" : rest));
            }
            host.settle();
            if (host.ended()) {
                Host.print("HOST", "the app ended its process");
                break;
            }
        }
    }

}
