/*
 * Checked exception for a value the code did not expect. Each constructor passes its arguments
 * unchanged to the matching Exception constructor.
 */
package com.bravera.bravera.exception;

public class UnexpectedValueException extends Exception {
    public UnexpectedValueException() {}
    public UnexpectedValueException(String message) { super(message); }
    public UnexpectedValueException(String message, Throwable throwable) { super(message, throwable); }
    public UnexpectedValueException(Throwable cause) { super(cause); }
}
