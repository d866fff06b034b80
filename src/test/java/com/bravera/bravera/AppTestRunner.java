package com.bravera.bravera;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import host.Launcher;

/**
 * Runs a test in the app as the host starts it: the server stand-in runs (once per test JVM, its data
 * folder in the system property "test.serverData"), and each test's new Application may set the URL
 * stream handler factory again, which a JVM otherwise allows once per process.
 */
public class AppTestRunner extends RobolectricTestRunner {

    private static Process server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        synchronized (AppTestRunner.class) {
            if (server == null) {
                File data = Files.createTempDirectory("bravera-server").toFile();
                System.setProperty("test.serverData", data.getPath());
                server = Launcher.startServer(data);
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            }
        }
        Field factory = URL.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, null);
        Field handlers = URL.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(null)).clear();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
