/*
 * Unchecked org.json exception for a faulty JSON response. No constructor chains the cause; each
 * one keeps only a message string.
 */
package com.bravera.bravera.exception;

import org.json.JSONException;

public class JSONResponseException extends JSONException {
    public JSONResponseException(String message) { super(message); }
    public JSONResponseException(String message, Throwable cause) { super(message); }
    public JSONResponseException(Throwable cause) { super(cause.getMessage()); }
}
