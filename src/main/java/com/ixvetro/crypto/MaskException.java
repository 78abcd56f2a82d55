package com.ixvetro.crypto;

/**
 * Thrown when a mask generation function cannot produce the requested mask.
 */
public class MaskException extends Exception {

    /**
     * Creates the exception without a message.
     */
    public MaskException() {
        super();
    }

    /**
     * Creates the exception with the given message.
     */
    public MaskException(String message) {
        // The message becomes the detail message returned by getMessage.
        super(message);
    }
}
