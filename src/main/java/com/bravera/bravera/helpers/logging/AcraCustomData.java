/*
 * Collects crash-report context and copies it onto an ACRA reporter as string key/value pairs.
 * Callers fill fields through the include and set methods, then call applyCustomDataOnReporter.
 * Any field still null at that point is skipped, so only what was gathered is attached.
 */
package com.bravera.bravera.helpers.logging;

import com.bravera.bravera.data.model.Driver;
import com.bravera.bravera.helpers.Utilities;

public class AcraCustomData {

    private String driverId = null;
    private String accountId = null;
    private String anonymousUsername = null;
    private String message = null;
    private Boolean developMode = null;
    private String userAgent = null;
    private Boolean includeDatabaseFlag = null;
    private Boolean reportInBackgroundFlag = null;

    /**
     * All three identity fields default to "Not Logged In" first, so a missing driver record still
     * yields values rather than nulls. With account 7 and driver 42, the anonymous username
     * becomes "7/42".
     */
    public void includeDriverDetailsFromDatabase() {
        this.driverId = "Not Logged In";
        this.accountId = "Not Logged In";
        this.anonymousUsername = "Not Logged In";

        Driver driver = Driver.retrieveFromDatabase();
        if(driver != null) {
            this.driverId = driver.getId().toString();
            this.accountId = driver.getAccountId().toString();
            this.anonymousUsername = this.accountId + "/" + this.driverId;
        }
    }

    public void includeUserAgentFromDatabase() {
        this.userAgent = Utilities.getStorageString("userAgent");
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setIncludeDatabaseFlag(Boolean includeDatabaseFlag) {
        this.includeDatabaseFlag = includeDatabaseFlag;
    }

    public void setReportInBackgroundFlag(Boolean reportInBackgroundFlag) {
        this.reportInBackgroundFlag = reportInBackgroundFlag;
    }

    public void setDevelopMode(Boolean developMode) {
        this.developMode = developMode;
    }

    /**
     * The anonymous username goes out under the key currentUsername. The two Boolean flags are
     * sent as "true" or "false" through String.valueOf, while develop mode is sent as "1" or "0".
     */
    public void applyCustomDataOnReporter(org.acra.ErrorReporter reporter) {
        if(this.driverId != null)
            reporter.putCustomData("driverId", this.driverId);

        if(this.accountId != null)
            reporter.putCustomData("accountId", this.accountId);

        if(this.anonymousUsername != null)
            reporter.putCustomData("currentUsername", this.anonymousUsername);

        if(this.userAgent != null)
            reporter.putCustomData("userAgent", this.userAgent);

        if(this.message != null)
            reporter.putCustomData("message", this.message);

        if(this.includeDatabaseFlag != null)
            reporter.putCustomData("database", String.valueOf(this.includeDatabaseFlag));

        if(this.reportInBackgroundFlag != null)
            reporter.putCustomData("reportInBackground", String.valueOf(this.reportInBackgroundFlag));

        if(this.developMode != null)
            reporter.putCustomData("TRACEPOT_DEVELOP_MODE", developMode ? "1" : "0");
    }

}
