package com.ixvetro.utils;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Thrown when an encoding carries a version number that is not supported.
 */
public class VersionException extends IOException {
    /**
     * Creates the exception for the version found and the one expected.
     */
    public VersionException(BigInteger found, int expected) {
        // found is the parsed value as a BigInteger, so versions beyond int range still show in
        // the message.
        super("Version " + found + " found, expected " + expected);
    }
}
