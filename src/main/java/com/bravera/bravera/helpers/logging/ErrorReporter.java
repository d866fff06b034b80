/*
 * Builds and sends a silent ACRA exception report carrying driver, user-agent and flag details.
 * Callers create it through Builder with a message, optionally set the two flags, then call send.
 * Send gathers fresh data into an AcraCustomData, puts it on the shared ACRA reporter, reports an
 * Exception carrying the message, and logs a warning.
 */
package com.bravera.bravera.helpers.logging;

import com.bravera.bravera.helpers.CustomLog;

import org.acra.ACRA;

public class ErrorReporter {

    private static final String LOG_TAG = ErrorReporter.class.getSimpleName();

    private boolean includeDatabase;
    private boolean reportInBackground;
    private String message;

    /**
     * Fetched once when the class is loaded and shared by every instance.
     */
    private static final org.acra.ErrorReporter errorReporter = ACRA.getErrorReporter();

    private ErrorReporter(String message) {
        this.message = message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setIncludeDatabase(boolean includeDatabase) {
        this.includeDatabase = includeDatabase;
    }

    public void setReportInBackground(boolean reportInBackground) {
        this.reportInBackground = reportInBackground;
    }

    public void send() {
        CustomLog.callingMethod(LOG_TAG);

        AcraCustomData customData = new AcraCustomData();
        customData.includeDriverDetailsFromDatabase();
        customData.includeUserAgentFromDatabase();
        customData.setMessage(this.message);
        // The two flags are only recorded as custom data here; send itself attaches no database
        // file.
        customData.setIncludeDatabaseFlag(this.includeDatabase);
        customData.setReportInBackgroundFlag(this.reportInBackground);
        // Custom data is put on the reporter before handleSilentException, so the report built
        // from it includes these values.
        customData.applyCustomDataOnReporter(errorReporter);

        errorReporter.handleSilentException(new Exception(this.message));

        CustomLog.w(LOG_TAG, String.format("Error report sent with message: %s", this.message));
    }

    public static class Builder {
        private boolean includeDatabase;
        private boolean reportInBackground;
        private String message;

        public Builder(String message) {
            this.message = message;
        }

        public Builder includeDatabase(boolean includeDatabase) {
            this.includeDatabase = includeDatabase;
            return this;
        }

        public Builder reportInBackground(boolean reportInBackground) {
            this.reportInBackground = reportInBackground;
            return this;
        }

        public ErrorReporter build() {
            ErrorReporter reporter = new ErrorReporter(this.message);
            reporter.setIncludeDatabase(this.includeDatabase);
            reporter.setReportInBackground(this.reportInBackground);

            return reporter;
        }
    }

}
