/*
 * Handles load errors, page lifecycle callbacks and link navigation for the app's WebView.
 * loadErrorCount counts load errors on non-http URLs and is reset whenever a URL containing
 * DocumentReady.js starts to load. Below ten errors, each error reloads index.html from the
 * extracted web package through the activity. At ten or more, it clears history and cache and
 * sends a report that ends the app. When a page containing "index" finishes, it runs any
 * JavaScript and device task stored for that moment once each. It also hands every non-file URL to
 * IntentLauncher instead of letting the WebView navigate.
 */
package com.bravera.bravera.helpers.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.IntentLauncher;
import com.bravera.bravera.helpers.Utilities;

import org.acra.ACRA;

public class CustomWebViewClient extends WebViewClient {

    protected final String LOG_TAG = "CustomResourceClient";

    /**
     * Consecutive load errors on non-http URLs since the last load of DocumentReady.js.
     */
    private int loadErrorCount = 0;

    CustomWebViewClient() {
    }

    private void onResourceLoadError(android.webkit.WebView webview, int errorCode, String description, String failingUrl) {
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.e(LOG_TAG, "Received load error with errorCode: " + errorCode +
                " and description: " + description +
                " while trying to load URL: " + failingUrl);

        // Errors for http and https URLs are not counted, so only failures in local package files
        // trigger a reload or a report.
        if(failingUrl.startsWith("http")) {
            CustomLog.d(LOG_TAG, "Skipping http resource load error");
            return;
        }
        loadErrorCount ++;

        // For example, errors one to nine each reload index.html. The tenth error takes the else
        // branch, and every later error stays there until DocumentReady.js loads and resets the
        // count.
        if(loadErrorCount < 10) {
            String webPackageExtractedPath = Utilities.getStorageString("webPackageExtractedPath");
            // Plain concatenation, so the stored path must end with a separator.
            String correctUrl = webPackageExtractedPath + "index.html";
            CustomLog.w(LOG_TAG, "LoadErrorCount greater less than 10, removing currentPageId and attemping to load correctUrl in web package: " + correctUrl);

            Utilities.removeStorageString("currentPageId");

            XWalkViewActivity activity = XWalkViewActivity.getInstance();
            if (activity != null) {
                activity.loadFileUrl(correctUrl);
            }
        } else {
            CustomLog.w(LOG_TAG, "LoadErrorCount greater than 10, clearing navigation history and sending crash report");
            //Failed to load the webView 10 times, clear history and cache, then let ACRA handle this.
            CustomLog.d(LOG_TAG,"Clearing history");
            webview.clearHistory();

            CustomLog.d(LOG_TAG,"Clearing cache");
            webview.clearCache(true);

            Exception e = new Exception("Failed to load web package 10 times in a row");
            // With true, ACRA ends the application after reporting.
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    @Override
    public void onReceivedError(android.webkit.WebView webview, int errorCode, String description, String failingUrl) {
        CustomLog.d(LOG_TAG, "onReceivedError in Android version Lollipop");
        // From Marshmallow the other overload handles the error and its super call forwards here
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onResourceLoadError(webview, errorCode, description, failingUrl);
        }
        super.onReceivedError(webview, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(android.webkit.WebView webview, WebResourceRequest request, WebResourceError error) {
        CustomLog.d(LOG_TAG, "onReceivedError in Android version greater than Lollipop");
        // On Android M and above, this overload fires for subresources as well as the main frame,
        // so a failed local script or image also counts toward the limit.
        onResourceLoadError(webview, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        super.onReceivedError(webview, request, error);
    }

    @Override
    public void onLoadResource(android.webkit.WebView webview, String url) {
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.v(LOG_TAG, "Started loading URL: " + url);
        // Once DocumentReady.js starts loading, the package is taken as loaded: the splash screen
        // is hidden and the error streak ends.
        if(url.contains("DocumentReady.js")) {
            CustomLog.v(LOG_TAG, "Finished loading DocumentReady.js,hiding splash screen and setting loadErrorCount to 0: " + url);

            XWalkViewActivity activity = XWalkViewActivity.getInstance();
            if (activity != null) {
                activity.hideSplashScreen();
            }

            loadErrorCount = 0;
        }
        super.onLoadResource(webview, url);
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.i(LOG_TAG, "Page load started for url: " + url + " started by: " + CustomLog.getCallingMethodsString());
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.i(LOG_TAG, "Page load finished for url: " + url);

        XWalkViewActivity activity = XWalkViewActivity.getInstance();

        if (activity == null) {
            return;
        }

        // This runs on every finished page, but only while an activity instance exists.
        activity.checkFCMRegistration();

        // This matches any URL containing "index" anywhere, not only the package's index.html.
        if(url.contains("index")) {
            CustomLog.i(LOG_TAG, "Checking for JStoExecuteOnIndexPageLoad");
            String codeToExecute = Utilities.getStorageString("JStoExecuteOnIndexPageLoad");
            if(Utilities.stringIsNotEmpty(codeToExecute)) {
                activity.getJavaScriptInterface().callJSInWebview(codeToExecute);
                // Removed after running, so the stored JavaScript executes on one index load only.
                Utilities.removeStorageString("JStoExecuteOnIndexPageLoad");
            }
            // A pushed device task that arrived while no activity existed (MessageHandler)
            String deviceTask = Utilities.getStorageString("deviceTaskToExecuteOnIndexPageLoad");
            if(Utilities.stringIsNotEmpty(deviceTask)) {
                // Removed before executing, so a task that throws is not run again on the next
                // index load.
                Utilities.removeStorageString("deviceTaskToExecuteOnIndexPageLoad");
                activity.getJavaScriptInterface().executeDeviceTask(null, deviceTask, "false");
            }
        }

        super.onPageFinished(view, url);

        // re-request focus on the web view after each page load
        view.clearFocus();
        view.requestFocus();
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        // file URLs, in any letter case, load inside the WebView.
        if(url.toLowerCase().startsWith("file")) {
            return false;
        }

        Context context = view.getContext();
        if (context != null) {
            IntentLauncher intentLauncher = new IntentLauncher(context);
            intentLauncher.launchUrl(url);
        }
        // Returning true stops the WebView from navigating, even when there is no context and
        // nothing was launched.
        return true;
    }
}
