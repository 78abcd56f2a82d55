package com.ixvetro.utils;

import java.io.IOException;

/**
 * Thrown when an encoded input is well formed but its content is not acceptable.
 */
public class InvalidInputException extends IOException {
    /**
     * Creates the exception with a message.
     */
    public InvalidInputException(String message) {
        // As an IOException it passes through methods that declare only IOException, such as
        // inputSPKI.
        super(message);
    }

    /**
     * Creates the exception from the failure that caused it.
     */
    public InvalidInputException(Throwable cause) {
        super(cause);
    }
}
