package com.ixvetro.utils;

import java.io.OutputStream;

/**
 * An output stream into a byte array of a size known in advance.
 */
public class FixedByteArrayOutputStream extends OutputStream {
    /**
     * The buffer never grows, so writing more than size bytes throws an index exception.
     */
    private final byte[] buf;
    private int count;

    /**
     * Creates a stream for exactly size bytes.
     */
    public FixedByteArrayOutputStream(int size) {
        buf = new byte[size];
    }

    public void write(int b) {
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) {
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /**
     * Returns the buffer itself, full once size bytes are written.
     */
    public byte[] getBytes() {
        // This is the internal array, not a copy. If fewer than size bytes were written, its tail
        // stays zero.
        return buf;
    }

    /**
     * Returns the bytes written so far.
     */
    public byte[] toByteArray() {
        // A full buffer is returned without copying, so it is the same array getBytes returns.
        if (count == buf.length)
            return buf;
        byte[] b = new byte[count];
        System.arraycopy(buf, 0, b, 0, count);
        return b;
    }
}
