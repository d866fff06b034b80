package com.bravera.bravera.exception;

import java.io.IOException;

/**
 * Exception thrown when a file could not be deleted.
 */
public class FileNotDeletedException extends IOException {
    /**
     * Because this is an IOException, existing IOException handlers also receive a failed
     * deletion.
     */
    public FileNotDeletedException() {}
    public FileNotDeletedException(String message) { super(message); }
    public FileNotDeletedException(String message, Throwable throwable) { super(message, throwable); }
    public FileNotDeletedException(Throwable cause) { super(cause); }
}
