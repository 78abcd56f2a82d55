package com.ixvetro.crypto;

/**
 * Thrown when an algorithm identifier is unknown, malformed or not suitable for the operation.
 */
public class AlgorithmIdentifierException extends Exception {

    /**
     * Creates the exception without a message.
     */
    public AlgorithmIdentifierException() {
        // Without a message, getMessage returns null.
        super();
    }

    /**
     * Creates the exception with the given message.
     */
    public AlgorithmIdentifierException(String message) {
        // The message should name the identifier and what was wrong with it.
        super(message);
    }
}
