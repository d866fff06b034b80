/*
 * A platform WebView subclass that broadcasts a WEB_VIEW_FOCUS event through
 * EventDispatcherSingleton whenever its window gains focus, and that logs each loadUrl together
 * with the methods that called it. The four constructors mirror the platform ones, so the view can
 * also be inflated from XML with attributes.
 */
package com.bravera.bravera.helpers.webview;

import android.content.Context;
import android.util.AttributeSet;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.interfaces.event.Event;
import com.bravera.bravera.interfaces.event.EventDispatcherSingleton;
import com.bravera.bravera.interfaces.event.EventTypes;

import org.json.JSONException;

public class CustomWebView extends android.webkit.WebView {

    private final static String LOG_TAG = "CustomWebView";

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        CustomLog.i(LOG_TAG, "Window focus changed, focused: " + String.valueOf(hasFocus));
        // A loss of focus is only logged, and no event is sent for it.
        if(!hasFocus) return;

        try {
            EventDispatcherSingleton.dispatch(new Event(EventTypes.WEB_VIEW_FOCUS));
        } catch ( JSONException e) {
            CustomLog.w(LOG_TAG, "Failed to send web view focus event");
        }
    }

    @Override
    public void loadUrl(String url) {
        CustomLog.i(LOG_TAG, "Load url: " + url + " called by: " + CustomLog.getCallingMethodsString());
        super.loadUrl(url);
    }
}
