package com.ixvetro.crypto;

/**
 * Thrown when a key is of the wrong type or size for an algorithm.
 */
public class InvalidKeyException extends Exception {

    /**
     * Creates the exception without a message.
     */
    public InvalidKeyException() {
        super();
    }

    /**
     * Creates the exception with the given message.
     */
    public InvalidKeyException(String message) {
        // The message becomes the detail message returned by getMessage.
        super(message);
    }
}
