package com.ixvetro.utils;

/**
 * Thrown unchecked when a textual value, such as a dotted object identifier, is malformed.
 */
public class InvalidFormatException extends RuntimeException {
    /**
     * Creates the exception with a message.
     */
    public InvalidFormatException(String message) {
        // This exception is unchecked, so text-parsing callers need not declare it.
        super(message);
    }
}
