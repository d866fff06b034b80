/*
 * Stands in for the Android device and its user: the shortest launcher that plays the host's part.
 * It starts the server stand-in (stubs/server) in its own JVM, then the Android host (Robolectric,
 * through HostRun), which launches the app's launcher activity as a tap on its icon would.
 *
 * Usage (see README): stubs/host/start.sh [--data DIR] [--deny] [--webview-version N]
 *   --data DIR             keeps the server's data (DIR/server) and the app's data (DIR/app) there,
 *                          so a second start in the same DIR finds what the first left
 *   --deny                 answers permission prompts with "deny" instead of "allow"
 *   --webview-version N    the major Chrome version of the host's WebView (default 131)
 *   --nfc                  the device has NFC (see HostDevice's nfc command)
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Launcher {

    public static void main(String[] args) throws Exception {
        File data = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data": data = new File(args[++i]); break;
                case "--deny": System.setProperty("host.deny", "true"); break;
                case "--webview-version": System.setProperty("host.webViewVersion", args[++i]); break;
                case "--nfc": System.setProperty("host.nfc", "true"); break;
                default: throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        if (data == null) {
            data = Files.createTempDirectory("bravera-run").toFile();
        }
        // the Robolectric sandbox loads the host classes anew: settings reach them as system properties
        System.setProperty("host.appData", new File(data, "app").getAbsolutePath());
        System.setProperty("zebra.spool.dir", System.getProperty("zebra.spool.dir", new File(data, "zebra-spool").getAbsolutePath()));
        Process server = startServer(new File(data, "server"));
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));

        Result result = new JUnitCore().run(HostRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("HOST: the run failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts stubs/server in its own JVM (its TLS cannot start inside the Robolectric sandbox) and waits until it listens. */
    public static Process startServer(File serverData) throws Exception {
        serverData.mkdirs();
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dserver.keystore=" + System.getProperty("server.keystore", "target/server/server.p12"),
                "-Dserver.address=" + System.getProperty("server.address", "127.0.0.1"),
                "server.Server", serverData.getPath())
                .redirectErrorStream(true).start();
        CountDownLatch ready = new CountDownLatch(1);
        Thread pump = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println("SERVER: " + line);
                    if (line.contains("server ready")) {
                        ready.countDown();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        pump.setDaemon(true);
        pump.start();
        if (!ready.await(60, TimeUnit.SECONDS)) {
            server.destroy();
            throw new IllegalStateException("The server stand-in did not start");
        }
        return server;
    }
}
