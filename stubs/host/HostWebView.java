/*
 * Stands in for the WebView's page engine, which Robolectric's host lacks (part of the host
 * launcher, see Launcher.java). It prints each page load and each JavaScript the app sends to
 * the page, keeps the bridge objects the app registers, gives new WebViews a Chrome user agent,
 * and reports a page load to the app's WebViewClient as a browser would: page start, one resource
 * load per script in the page, page finish. Of the page's own script it plays the one part that
 * answers without a user: NativeWrapper acknowledges each local storage cache update.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    /** Every JavaScript the app sent to the page, in order. */
    public static final java.util.List<String> scripts = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /** Bridge objects by the name the app registered them under. */
    public static final Map<String, Object> bridges = new ConcurrentHashMap<>();
    public static String chromeVersion = System.getProperty("host.webViewVersion", "131") + ".0.6778.200";

    private static final Pattern CACHE_UPDATE = Pattern.compile(
            "NativeWrapper\\._(?:set|delete)LocalStorageCacheItem\\((\"(?:[^\"\\\\]|\\\\.)*\").*,(\"[^\"]*\")\\);");
    private static final Pattern SCRIPT_SRC = Pattern.compile("<script[^>]*\\ssrc=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Set<WebSettings> agentSet = Collections.newSetFromMap(new IdentityHashMap<>());

    @RealObject private WebView realView;

    @Implementation
    protected WebSettings getSettings() {
        WebSettings settings = super.getSettings();
        synchronized (agentSet) {
            if (agentSet.add(settings)) {
                settings.setUserAgentString("Mozilla/5.0 (Linux; Android 15; Robolectric Build/AP3A; wv) AppleWebKit/537.36"
                        + " (KHTML, like Gecko) Version/4.0 Chrome/" + chromeVersion + " Mobile Safari/537.36");
            }
        }
        return settings;
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        bridges.put(name, object);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        Host.print("JS", script);
        acknowledgeCacheUpdate(script);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
    }

    /** As NativeWrapper._setLocalStorageCacheItem/_deleteLocalStorageCacheItem do: keep the item, answer the acknowledgement. */
    private static void acknowledgeCacheUpdate(String script) {
        Matcher call = CACHE_UPDATE.matcher(script);
        Object bridge = bridges.get("NativeWrapperInterface");
        if (!call.find() || bridge == null) {
            return;
        }
        try {
            String id = (String) new JSONTokener(call.group(1)).nextValue();
            String code = (String) new JSONTokener(call.group(2)).nextValue();
            Method acknowledge = bridge.getClass().getMethod("_acknowledgeLocalStorageCacheUpdate", String.class, String.class);
            acknowledge.invoke(bridge, id, code);
        } catch (Exception e) {
            Host.print("PAGE", "cannot acknowledge " + script + ": " + e);
        }
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Host.print("PAGE", "load " + url);
        final WebView view = realView;
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client == null) {
                return;
            }
            client.onPageStarted(view, url, null);
            if (url.startsWith("file://")) {
                File page = new File(url.substring("file://".length()));
                try {
                    Matcher scripts = SCRIPT_SRC.matcher(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
                    while (scripts.find()) {
                        client.onLoadResource(view, new File(page.getParentFile(), scripts.group(1)).toURI().toString());
                    }
                } catch (Exception e) {
                    Host.print("PAGE", "cannot read " + page + ": " + e);
                }
            }
            client.onPageFinished(view, url);
        });
    }
}
