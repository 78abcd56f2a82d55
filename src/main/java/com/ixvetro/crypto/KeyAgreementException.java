package com.ixvetro.crypto;

/**
 * Thrown when a key agreement cannot compute the shared secret.
 */
public class KeyAgreementException extends Exception {

    /**
     * Creates the exception without a message.
     */
    public KeyAgreementException() {
        super();
    }

    /**
     * Creates the exception with the given message.
     */
    public KeyAgreementException(String message) {
        // The message becomes the detail message returned by getMessage.
        super(message);
    }
}
