package com.ixvetro.ASN1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the contents of one constructed ASN.1 element, definite or indefinite length, from the
 * stream holding it. At the end of a definite length read returns -1. Nested streams read
 * through their parent, so the parent counts what they consume. The underlying stream is
 * never closed.
 */
public class ASN1ConstructedInputStream extends InputStream {

    private InputStream in;
    private ASN1Header header;
    /** Content bytes not yet taken from in (definite length only). */
    private int remaining;
    private boolean indefinite;
    /** Bytes already taken from in but not yet returned: buf[pos..end). */
    private byte[] buf = new byte[8];
    private int pos, end;

    /**
     * Wraps the contents of an element whose header h has already been read from in.
     */
    public ASN1ConstructedInputStream(InputStream in, ASN1Header h) throws IOException {
        this.in = in;
        this.header = h;
        // Encoding method 2 marks an indefinite length, whose header body length is not used.
        indefinite = h.getEncodingMethod() == 2;
        remaining = indefinite ? 0 : h.getBodyLength();
    }

    /**
     * Reads the header of an explicitly tagged element: context-specific, constructed, tag
     * number tag.
     */
    public ASN1ConstructedInputStream(InputStream in, int tag) throws IOException {
        this(in);
        // 128 is the context-specific class in its wire position.
        header.checkTagClass(128);
        header.checkTag(tag);
    }

    /**
     * Reads the header of any constructed element.
     */
    public ASN1ConstructedInputStream(InputStream in) throws IOException {
        this(in, new ASN1Header(in));
        if (header.getEncodingMethod() == ASN1.PRIMITIVE)
            throw new ASN1FormatException("Got a primitive encoding instead of a constructed one.");
    }

    ASN1Header getHeader() {
        return header;
    }

    /**
     * True while content is left: for definite length some bytes remain, for indefinite length
     * the next bytes are not the end-of-contents marker 00 00.
     */
    public boolean hasMoreData() throws IOException {
        if (!indefinite)
            return pos < end || remaining > 0;
        // Peeking only buffers the bytes, so if they are not the marker they are still returned by
        // the next reads.
        return peek(0) != 0 || peek(1) != 0;
    }

    /**
     * Finishes the element: consumes the end-of-contents marker of an indefinite length, or
     * fails if content of a definite length is left unread.
     */
    public void terminate() throws IOException {
        if (indefinite) {
            if (peek(0) != 0 || peek(1) != 0)
                throw new ASN1FormatException("Expected end of contents.");
            // Drops the two marker bytes peeked above; after this takeByte returns -1 because
            // remaining is 0.
            pos = end = 0;
            indefinite = false;
        }
        else if (hasMoreData())
            throw new ASN1FormatException("Unexpected data left: "
                                          + (end - pos + remaining) + " bytes.");
    }

    /**
     * Returns byte i ahead of the read position (0 the next one), or -1 at the end.
     */
    int peek(int i) throws IOException {
        // Takes bytes from in only up to byte i, so a peek never reads further ahead than asked.
        while (end - pos <= i) {
            int b = takeByte();
            if (b < 0)
                return -1;
            if (end == buf.length) {
                // Compacts, growing only for long identifiers (high tag numbers).
                byte[] nb = new byte[Math.max(buf.length, 2 * (end - pos))];
                System.arraycopy(buf, pos, nb, 0, end - pos);
                end -= pos;
                pos = 0;
                buf = nb;
            }
            buf[end++] = (byte) b;
        }
        return buf[pos + i] & 0xFF;
    }

    /**
     * Replaces the first n buffered bytes (already peeked) with the single byte b.
     */
    void replacePeeked(int n, int b) {
        // n must be at least 1 and cover bytes already peeked; the last of them becomes b and is
        // the next byte read.
        pos += n - 1;
        buf[pos] = (byte) b;
    }

    private int takeByte() throws IOException {
        if (indefinite)
            return in.read();
        // A definite length ends after remaining bytes even if in has more, because those belong
        // to the parent.
        if (remaining <= 0)
            return -1;
        int b = in.read();
        if (b < 0)
            throw new EOFException("Contents end " + remaining + " bytes before their length.");
        remaining--;
        return b;
    }

    /**
     * Next content byte, or -1 at the end of a definite length.
     */
    public int read() throws IOException {
        if (pos < end)
            return buf[pos++] & 0xFF;
        return takeByte();
    }

    /**
     * Reads up to len content bytes, never past the end of a definite length.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (pos < end) {
            int n = Math.min(len, end - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }
        if (indefinite)
            return in.read(b, off, len);
        if (remaining <= 0)
            return -1;
        // Capped at remaining so the bytes of the parent's next element are not taken.
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0)
            remaining -= n;
        return n;
    }
}
