/*
 * Base for a single Copilot connection outcome: subclasses supply success and failure handlers,
 * and onEvent calls onSuccessfulConnection only for CET_Connected.
 */
package com.elrorio.sdk;

import com.bravera.bravera.helpers.CustomLog;

abstract class CopilotConnectionCallback {
    private static final String LOG_TAG = "CopilotConnectionCallback";

    abstract void onSuccessfulConnection();
    abstract void onFailedConnection();
    /**
     * Set by subclasses once they handle an outcome, so later calls are ignored.
     */
    boolean resolved = false;

    public void onEvent(int event, int connectionId){
        CustomLog.d(LOG_TAG, "Event received. event: " + event + ", connectionId: " + connectionId);

        // The event number is used as the enum ordinal, so a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        AlkMsg.ConnEventType type = AlkMsg.ConnEventType.values()[event];
        if (type == AlkMsg.ConnEventType.CET_Connected){
            CustomLog.d(LOG_TAG, "calling onSuccessfulConnection callback...");
            onSuccessfulConnection();
        }
    }
}
