package com.ixvetro.ASN1;

import java.io.IOException;

/**
 * Thrown when an ASN.1 encoding is malformed or does not have the expected
 * tag, form, type or size.
 */
public class ASN1FormatException extends IOException {

    /**
     * Creates the exception with a message describing the format error.
     */
    public ASN1FormatException(String message) {
        // Extends IOException, so read methods report bad encodings through their existing throws
        // clauses.
        super(message);
    }
}
