/*
 * Unchecked org.json exception for a faulty JSON request. The constructors that take a cause keep
 * only the cause's message text.
 */
package com.bravera.bravera.exception;

import org.json.JSONException;

public class JSONRequestException extends JSONException {
    public JSONRequestException(String detailMessage) {super(detailMessage); }
    public JSONRequestException(String message, Throwable cause) { super(cause.getMessage()); }
    public JSONRequestException(Throwable cause) { super(cause.getMessage()); }
}
