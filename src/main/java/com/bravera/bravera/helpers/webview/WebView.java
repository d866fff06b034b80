package com.bravera.bravera.helpers.webview;

import android.view.View;
import android.webkit.ValueCallback;

public interface WebView {
    // this interface defines the methods which the webviews need to implement

    View getView();

    void evaluateJavascript(String script, ValueCallback<String> resultCallback);

    void performHapticFeedback(int feedbackConstant, int flags);

    void loadUrl(String url);

    String getUrl();

    void destroy();

}
