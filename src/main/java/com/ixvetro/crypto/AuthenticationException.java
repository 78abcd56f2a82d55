package com.ixvetro.crypto;

/**
 * Thrown when a verification could not be carried out (bad input or setup); a wrong signature makes verify return false instead.
 */
public class AuthenticationException extends Exception {

    /**
     * Creates the exception without a message.
     */
    public AuthenticationException() {
        // Without a message, getMessage returns null.
        super();
    }

    /**
     * Creates the exception with the given message.
     */
    public AuthenticationException(String message) {
        // The message should say why verification could not be carried out.
        super(message);
    }
}
