/*
 * Sends JavaScript console output from the page to the app log at a level matching its console
 * level: DEBUG to debug, LOG and TIP to info, WARNING to warn, and ERROR or any other level to
 * error. An error whose source is a js/vendor script or an http URL is only logged. Any other
 * error is reported through ACRA with the application ended, so one uncaught error in the app's
 * own scripts stops the app. The superclass result is always returned.
 */
package com.bravera.bravera.helpers.webview;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.bravera.bravera.helpers.CustomLog;

import org.acra.ACRA;

public class CustomWebChromeClient extends WebChromeClient {

        private final static String LOG_TAG = "CustomWebChromeClient";

        public CustomWebChromeClient() {
            super();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = consoleMessage.message();
            ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
            int lineNumber = consoleMessage.lineNumber();
            String sourceId = consoleMessage.sourceId();
            String messageLevelName = messageLevel.toString();

            String messageString = "Caught Chrome Console Message: " + message +
                                   " \nof type: " + messageLevelName +
                                   " \nfrom lineNumber: " + lineNumber +
                                   " \nand sourceId: " + sourceId;

            if(messageLevel == ConsoleMessage.MessageLevel.DEBUG) {
                CustomLog.d(LOG_TAG, messageString);
            } else if (messageLevel == ConsoleMessage.MessageLevel.LOG ||
                    messageLevel == ConsoleMessage.MessageLevel.TIP) {
                CustomLog.i(LOG_TAG, messageString);
            } else if (messageLevel == ConsoleMessage.MessageLevel.WARNING) {
                CustomLog.w(LOG_TAG, messageString);
            } else {

                // This branch takes ERROR and any level not matched above.
                CustomLog.e(LOG_TAG, messageString);
                // A sourceId containing js/vendor anywhere is skipped, even when it is a local
                // file path.
                if(sourceId.contains("js/vendor")) {
                    CustomLog.i(LOG_TAG, "Not throwing fatal error as error caught by console comes from js/vendor, so it's a library we probably don't have control over!");
                } else if(sourceId.startsWith("http")) {
                    CustomLog.i(LOG_TAG, "Not throwing fatal error as error caught by console comes from an http source rather than from our own js files, so it's likely something we don't have control over!");
                } else {
                    Exception exception = new Exception(messageString);
                    // The second argument true tells ACRA to end the application after it sends
                    // the report.
                    ACRA.getErrorReporter().handleException(exception, true);
                }
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }
