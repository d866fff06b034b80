/*
 * Checked IOException subtype for an empty file. Each of its four constructors passes its
 * arguments unchanged to the matching IOException constructor.
 */
package com.bravera.bravera.exception;

import java.io.IOException;

/**
 * Exception thrown when a file is empty.
 */
public class EmptyFileException extends IOException {
    public EmptyFileException() {}
    public EmptyFileException(String message) { super(message); }
    public EmptyFileException(String message, Throwable throwable) { super(message, throwable); }
    public EmptyFileException(Throwable cause) { super(cause); }
}
