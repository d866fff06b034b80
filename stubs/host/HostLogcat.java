/*
 * Part of the host launcher (see start.sh): keeps the app's log lines in the file named by the
 * environment variable HOST_LOGCAT, which the device's logcat (stubs/host/bin/logcat) prints.
 */
package host;

import java.io.FileWriter;
import java.io.IOException;

class HostLogcat {

    private static final String file = System.getenv("HOST_LOGCAT");

    static {
        if (file != null) {
            new java.io.File(file).deleteOnExit();
        }
    }

    static synchronized void keep(String line) {
        if (file == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException ignored) {
        }
    }
}
