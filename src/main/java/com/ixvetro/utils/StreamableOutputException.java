package com.ixvetro.utils;

/**
 * Thrown unchecked where an object could not be written and the method declares no IOException.
 */
public class StreamableOutputException extends RuntimeException {
    /**
     * Creates the exception with a message.
     */
    public StreamableOutputException(String message) {
        // Only the message is kept; Utils.toBytes passes along the IOException's message.
        super(message);
    }
}
