package com.ixvetro.crypto;

/**
 * Thrown when a Coder cannot encode or decode a block.
 */
public class CoderException extends Exception {

    /**
     * Creates the exception without a message.
     */
    public CoderException() {
        // Without a message, getMessage returns null.
        super();
    }

    /**
     * Creates the exception with the given message.
     */
    public CoderException(String message) {
        // The message should say which block failed and why.
        super(message);
    }
}
