/*
 * Checked IOException subtype for a response that is an error. Each constructor passes its
 * arguments unchanged to the matching IOException constructor.
 */
package com.bravera.bravera.exception;

import java.io.IOException;

/**
 * Exception thrown when a response is an error.
 */
public class ResponseException extends IOException {
    public ResponseException() {
    }

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ResponseException(Throwable cause) {
        super(cause);
    }
}
