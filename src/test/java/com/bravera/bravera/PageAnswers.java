package com.bravera.bravera;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import host.Host;
import host.HostWebView;

import static org.robolectric.Shadows.shadowOf;

/** Waits for what the app sends from its background threads: a script reaching the page, or an activity it starts. */
public final class PageAnswers {

    private PageAnswers() {
    }

    /** Runs the host until the page has received a script containing part, and returns that script. */
    public static String await(Host host, String part) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            synchronized (HostWebView.scripts) {
                for (String script : HostWebView.scripts) {
                    if (script.contains(part)) {
                        return script;
                    }
                }
            }
            host.settle();
        }
        throw new AssertionError("The page got no script containing " + part);
    }

    /** Runs the main looper until the app starts an activity, and returns its intent. */
    public static Intent awaitStarted() throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("The app started no activity");
    }

    /** How many scripts the page has received containing part. */
    public static long count(String part) {
        synchronized (HostWebView.scripts) {
            return HostWebView.scripts.stream().filter(script -> script.contains(part)).count();
        }
    }
}
