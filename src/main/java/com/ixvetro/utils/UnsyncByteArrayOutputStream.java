package com.ixvetro.utils;

import java.io.OutputStream;

/**
 * A growable output stream into a byte array, without synchronisation.
 */
public class UnsyncByteArrayOutputStream extends OutputStream {
    private byte[] buf = new byte[64];
    private int count;

    /**
     * Creates an empty stream.
     */
    public UnsyncByteArrayOutputStream() {
    }

    public void write(int b) {
        ensure(1);
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    private void ensure(int n) {
        if (count + n > buf.length) {
            // The buffer doubles, or grows to exactly what is needed if that is more. For example,
            // with 60 of 64 bytes used, a 100-byte write grows it to max(128, 160) = 160.
            byte[] nb = new byte[Math.max(buf.length * 2, count + n)];
            System.arraycopy(buf, 0, nb, 0, count);
            buf = nb;
        }
    }

    /**
     * Returns a copy of the bytes written so far.
     */
    public byte[] toByteArray() {
        // This returns a copy, so later writes don't change it.
        byte[] b = new byte[count];
        System.arraycopy(buf, 0, b, 0, count);
        return b;
    }
}
