package com.ixvetro.crypto;

/**
 * Thrown when a Cipher cannot encrypt or decrypt, e.g. for bad input length or padding.
 */
public class CipherException extends CoderException {

    /**
     * Creates the exception without a message.
     */
    public CipherException() {
        // Being a CoderException, it is caught by handlers written for Coder failures too.
        super();
    }

    /**
     * Creates the exception with the given message.
     */
    public CipherException(String message) {
        // The message should name the failing condition.
        super(message);
    }
}
