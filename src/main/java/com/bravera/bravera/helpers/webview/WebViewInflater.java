/*
 * Builds the app's WebView: the activity, the root view group and the JavaScript interface must be
 * set first, and inflate throws a RuntimeException if any of them is null. inflateWebView does no
 * such check itself. It inflates R.layout.webview into the root, looks up R.id.chromeview through
 * the activity, and applies the web settings, both clients and the stored user agent. It then
 * registers the JavaScript interface under JavaScriptInterface.getNativeInterfaceName and returns
 * a Chrome wrapper holding that name, so a later destroy can unregister it.
 */
package com.bravera.bravera.helpers.webview;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.bravera.bravera.R;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.JavaScriptInterface;

/**
 * Utility class responsible for inflating the webview
 */

public class WebViewInflater {

    private final static String LOG_TAG = "ChromeInflater";
    private Activity activity;
    private ViewGroup viewGroupRoot;
    private JavaScriptInterface javascriptInterface;

    /**
     * All three fields must be non-null.
     */
    private boolean isValid() {
        return (
                this.activity != null &&
                        this.viewGroupRoot != null &&
                        this.javascriptInterface != null
        );
    }

    public WebView inflate() {
        if(!isValid()) {
            throw new RuntimeException("All values must be set");
        }

        return inflateWebView();
    }

    public Activity getActivity(){
        return this.activity;
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    protected ViewGroup getViewGroupRoot() {
        return this.viewGroupRoot;
    }

    public void setViewGroupRoot(ViewGroup viewGroupRoot) {
        this.viewGroupRoot = viewGroupRoot;
    }

    protected JavaScriptInterface getJavascriptInterface(){
        return this.javascriptInterface;
    }

    public void setJavascriptInterface(JavaScriptInterface javascriptInterface){
        this.javascriptInterface = javascriptInterface;
    }

    public WebView inflateWebView() {

        // This static call turns off remote debugging of web contents for every WebView in the
        // process, not only this one.
        android.webkit.WebView.setWebContentsDebuggingEnabled(false);

        Activity activity = getActivity();

        CustomLog.d(LOG_TAG, "Inflating Chrome WebView");
        // Passing the root as parent attaches the inflated layout to it.
        LayoutInflater.from(activity).inflate(R.layout.webview, getViewGroupRoot());
        CustomLog.d(LOG_TAG, "Successfully inflated Chrome WebView");

        // The lookup goes through the activity, so the root must already be part of the activity's
        // view hierarchy.
        android.webkit.WebView chromeWebView = activity.findViewById(R.id.chromeview);

        WebSettings chromeWebViewSettings = chromeWebView.getSettings();

        // Script in file pages may not read other file URLs or other origins, while the
        // setAllowFileAccess call below still lets the WebView load file URLs.
        chromeWebViewSettings.setAllowFileAccessFromFileURLs(false);
        chromeWebViewSettings.setAllowUniversalAccessFromFileURLs(false);
        chromeWebViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        chromeWebViewSettings.setJavaScriptEnabled(true);
        chromeWebViewSettings.setUseWideViewPort(true);
        chromeWebViewSettings.setDomStorageEnabled(true);
        chromeWebViewSettings.setAllowFileAccess(true);

        CustomLog.d(LOG_TAG, "WebView UserAgent String: " + chromeWebViewSettings.getUserAgentString());

        //Set webview background colour to black
        chromeWebView.setBackgroundColor(Color.BLACK);
        chromeWebView.setDrawingCacheBackgroundColor(Color.BLACK);

        chromeWebView.setWebViewClient(new CustomWebViewClient());
        chromeWebView.setWebChromeClient(new CustomWebChromeClient());

        String webViewUserAgentString = Utilities.getStorageString("userAgent");
        CustomLog.d(LOG_TAG, "Updating WebView's UserAgent String: " + webViewUserAgentString);
        // A null or empty stored value makes the WebView fall back to the system default user
        // agent logged above.
        chromeWebViewSettings.setUserAgentString(webViewUserAgentString);

        chromeWebView.setHapticFeedbackEnabled(true);
        chromeWebView.setOverScrollMode(android.webkit.WebView.OVER_SCROLL_NEVER);

        JavaScriptInterface webViewJavaScriptInterface = getJavascriptInterface();
        String nativeInterfaceName = JavaScriptInterface.getNativeInterfaceName();

        // The same name is given to Chrome, whose destroy removes the interface by that name.
        chromeWebView.addJavascriptInterface(webViewJavaScriptInterface, nativeInterfaceName);

        // request focus on the web view within the root view group
        getViewGroupRoot().requestChildFocus(chromeWebView, chromeWebView);
        CustomLog.d(LOG_TAG, "Requested focus on webView");

        chromeWebView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                CustomLog.d(LOG_TAG, "webView.onFocusChange! hasFocus: " + hasFocus);
            }
        });


        // Third-party cookies are accepted for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(chromeWebView,true);


        return new Chrome(chromeWebView, nativeInterfaceName);

    }
}
