/*
 * Wraps a platform android.webkit.WebView behind the app's WebView interface, forwarding script
 * evaluation, haptic feedback, URL loading and URL queries to it. WebViewInflater builds it with
 * the view and the name the JavaScript interface was registered under, so destroy can unregister
 * that same name. After destroy the field is null: loadUrl then only logs, getUrl returns an empty
 * string and getView returns null.
 */
package com.bravera.bravera.helpers.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;

public class Chrome implements WebView {

        /**
         * Set to null by destroy; the null checks in loadUrl, getUrl and destroy depend on this.
         */
        private android.webkit.WebView webView;
        /**
         * Must match the name passed to addJavascriptInterface, or destroy removes nothing.
         */
        private String nativeInterfaceName;
        private final static String LOG_TAG = "Chrome";

        Chrome(android.webkit.WebView webView, String nativeInterfaceName) {
            this.webView = webView;
            this.nativeInterfaceName = nativeInterfaceName;
        }

        /**
         * Forwards without a null check, so it relies on destroy not having run yet.
         */
        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            webView.evaluateJavascript(script, resultCallback);
        }

        @Override
        public void performHapticFeedback(int feedbackConstant, int flags) {
            webView.performHapticFeedback(feedbackConstant, flags);
        }

        /**
         * An empty URL or a destroyed view only logs a warning, and nothing is loaded.
         */
        @Override
        public void loadUrl(String url) {
            if (webView != null) {
                if (Utilities.stringIsNotEmpty(url)) {

                    CustomLog.d(LOG_TAG,"Clearing history");
                    // History is cleared before every load, so back navigation never returns to
                    // the previously loaded content.
                    webView.clearHistory();

                    CustomLog.d(LOG_TAG,"Clearing cache");
                    // Passing true also deletes disk-cached files, so every resource is fetched
                    // again.
                    webView.clearCache(true);

                    CustomLog.d(LOG_TAG,"loading URL in WebView: " + url);
                    webView.loadUrl(url);
                } else {
                    CustomLog.w(LOG_TAG,"Not loading URL as passed in URL was empty!");
                }
            } else {
                CustomLog.w(LOG_TAG,"Not loading URL as webView is null!");
            }
        }

        @Override
        public String getUrl() {
            if (webView != null) {
                return webView.getUrl();
            } else {
                // Returns an empty string instead of null once the view is destroyed.
                return "";
            }
        }

        @Override
        public void destroy() {

            if(webView != null) {
                CustomLog.d(LOG_TAG, "Removing javascript interface");
                // The interface is removed first, so page script can no longer reach native code
                // while teardown runs.
                webView.removeJavascriptInterface(nativeInterfaceName);

                webView.removeAllViews();

                CustomLog.d(LOG_TAG, "Destroying current webview");
                ViewGroup viewGroup = (ViewGroup)webView.getParent();
                CustomLog.d(LOG_TAG, "Found webview parent: " + viewGroup + ", removing child");
                // The view is detached from its parent before destroy, because WebView.destroy
                // must run on a view that is no longer in the view hierarchy.
                viewGroup.removeView(webView);

                CustomLog.d(LOG_TAG,"Now destroying to remove chrome debugging and memory leaks");
                webView.destroy();
                CustomLog.d(LOG_TAG,"Setting reference webview to null");
                webView = null;
                CustomLog.d(LOG_TAG, "Successfully destroyed current webview");
            } else {
                CustomLog.d(LOG_TAG,"No webview found to destroy");
            }
        }

        @Override
        public View getView() {
            return webView;
        }
    }
