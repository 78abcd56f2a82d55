package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that can be read from and written to a byte stream.
 */
public interface Streamable {
    /**
     * Reads the object's encoding from the stream.
     */
    void input(InputStream is) throws IOException;

    /**
     * Writes the object's encoding to the stream.
     */
    void output(OutputStream os) throws IOException;

    /**
     * Returns the number of bytes that output writes.
     */
    int length();
}
