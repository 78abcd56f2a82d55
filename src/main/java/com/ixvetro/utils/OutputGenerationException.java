package com.ixvetro.utils;

/**
 * Thrown when an encoding could not be generated, for example because signing it failed.
 */
public class OutputGenerationException extends java.io.IOException {
    /**
     * Creates the exception with a message.
     */
    public OutputGenerationException(String message) {
        // As an IOException it fits output methods without adding new throws clauses.
        super(message);
    }
}
