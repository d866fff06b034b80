package com.bravera.bravera;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import host.Host;
import host.HostWebView;

/** What the app tests share: the app started as a tap on its icon, a driver logged in, and the requests the server stand-in kept. */
public final class AppFixture {

    /** Bytes of a JPEG as far as the upload path cares (start and end markers around some data). */
    public static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};

    private AppFixture() {
    }

    /** Launches the app and lets it settle, printing nothing, with the page's record of scripts cleared. */
    public static Host start() throws Exception {
        Host.echo = false;
        HostWebView.scripts.clear();
        Host host = new Host();
        host.launchApp();
        host.settle();
        return host;
    }

    /** Stores, through the bridge, what the page stores at login. */
    public static void login(Host host) throws Exception {
        String[][] items = {{"currentUsername", "driver1"}, {"currentPassword", "1234"},
                {"driver", "{\"id\":\"7\",\"AccountId\":\"3\"}"}, {"driverToken7", "tok-7"}, {"loginOnline", "true"}};
        for (String[] item : items) {
            host.callBridge("setLocalStorageItemString", new JSONArray().put(item[0]).put("storageString").put(item[1]));
        }
    }

    public static void call(Host host, String method, Object... arguments) throws Exception {
        host.callBridge(method, new JSONArray(arguments));
    }

    public static boolean pageGot(String script) {
        return HostWebView.scripts.stream().anyMatch(sent -> sent.contains(script));
    }

    /** The stand-in's folder for an endpoint (the script name without .php). */
    public static File kept(String endpoint) {
        return new File(System.getProperty("test.serverData"), endpoint);
    }

    /** The highest request number the stand-in kept for the endpoint, 0 when none. */
    public static int last(String endpoint) {
        int highest = 0;
        String[] names = kept(endpoint).list();
        for (String name : names == null ? new String[0] : names) {
            Matcher digits = Pattern.compile("^\\d+").matcher(name);
            highest = digits.find() ? Math.max(highest, Integer.parseInt(digits.group())) : highest;
        }
        return highest;
    }

    public static String read(String endpoint, String name) throws Exception {
        return new String(Files.readAllBytes(new File(kept(endpoint), name).toPath()), StandardCharsets.UTF_8);
    }
}
