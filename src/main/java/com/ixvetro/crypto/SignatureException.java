package com.ixvetro.crypto;

/**
 * Thrown when a signature cannot be computed or handled.
 */
public class SignatureException extends Exception {

    /**
     * Creates the exception without a message.
     */
    public SignatureException() {
        super();
    }

    /**
     * Creates the exception with the given message.
     */
    public SignatureException(String message) {
        // The cryptoki signature code builds this message from the cause's toString.
        super(message);
    }
}
