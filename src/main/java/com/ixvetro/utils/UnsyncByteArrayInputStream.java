package com.ixvetro.utils;

import java.io.InputStream;

/**
 * An input stream over a byte array, without synchronisation.
 */
public class UnsyncByteArrayInputStream extends InputStream {
    private final byte[] buf;
    private int pos;

    /**
     * Creates a stream that reads the whole array.
     */
    public UnsyncByteArrayInputStream(byte[] buf) {
        // The array is held, not copied, so later changes to it show up in what is read.
        this.buf = buf;
    }

    public int read() {
        // The mask gives 0 to 255, so byte 0xFF is never mistaken for the end-of-stream value -1.
        return pos < buf.length ? buf[pos++] & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) {
        // A zero-length read returns 0 even at the end, as InputStream requires.
        if (len == 0)
            return 0;
        if (pos >= buf.length)
            return -1;
        int n = Math.min(len, buf.length - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * Returns the number of bytes left.
     */
    public int available() {
        return buf.length - pos;
    }
}
