package com.ixvetro.utils;

/**
 * Thrown unchecked where an object could not be read and the method declares no IOException.
 */
public class StreamableInputException extends RuntimeException {
    /**
     * Creates the exception with a message.
     */
    public StreamableInputException(String message) {
        // Only a message is kept; no underlying exception is chained.
        super(message);
    }
}
