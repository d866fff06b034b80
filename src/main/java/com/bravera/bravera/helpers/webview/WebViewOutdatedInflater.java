/*
 * Shows a screen saying the system WebView is outdated. It inflates webview_outdated into the
 * parent, fills the message with the major part of the WebView version string held in storage, and
 * wires the button to open the app store listing for the system WebView package.
 */
package com.bravera.bravera.helpers.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravera.bravera.R;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;

public class WebViewOutdatedInflater {

    private final static String LOG_TAG = "WebViewOutdatedInflater";

    public void inflate(Activity activity, ViewGroup parent) {
        CustomLog.d(LOG_TAG, "Inflating layout");
        View rootView = LayoutInflater.from(activity).inflate(R.layout.webview_outdated, parent);
        CustomLog.d(LOG_TAG, "Successfully inflated layout");

        TextView webViewOutdatedTextView = rootView.findViewById(R.id.webview_outdated_current_textview);
        updateTextWithBrowserVersion(activity, webViewOutdatedTextView);

        Button webViewOutdatedUpdateButton = rootView.findViewById(R.id.webview_outdated_button);
        addClickListener(activity, webViewOutdatedUpdateButton);
    }

    private void updateTextWithBrowserVersion(Activity activity, TextView textView) {
        String version = getBrowserMajorVersion();

        // The resource string is a format pattern that takes the major version as its single
        // argument.
        textView.setText(String.format(
                activity.getResources().getString(R.string.webview_outdated_current),
                version
        ));
    }

    private void addClickListener(Activity activity, Button button) {
        button.setOnClickListener(view -> {
            // ACTION_VIEW on a market: URI opens the store app's details page for that package.
            Uri uri = Uri.parse("market://details?id=com.google.android.webview");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        });
    }

    private String getBrowserMajorVersion() {
        String webViewVersion = Utilities.getStorageString("webViewVersion");

        // Takes the text before the first dot, so "74.0.3729.136" gives "74", and a string without
        // dots is returned whole.
        return webViewVersion.split("\\.")[0];
    }
}
