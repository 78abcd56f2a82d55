package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the contents of a SEQUENCE element by element. The tag of the next element can be
 * looked at with getCurrentTag before it is read, and an implicit tag can be replaced with
 * setCurrentTag so the element parses as its universal type.
 */
public class ASN1SequenceInputStream extends ASN1ConstructedInputStream {

    /**
     * Reads a universal, constructed SEQUENCE header from in.
     */
    public ASN1SequenceInputStream(InputStream in) throws IOException {
        super(in);
        getHeader().checkTagClass(ASN1.UNIVERSAL);
        getHeader().checkTag(ASN1.SEQUENCE);
    }

    /**
     * Tag number of the next element, whatever its class, without reading it; -1 when the
     * sequence has no more elements.
     */
    public int getCurrentTag() throws IOException {
        // Peeking only buffers the identifier, so the element can still be read in full
        // afterwards.
        if (!hasMoreData() || peek(0) < 0)
            return -1;
        // 31 in the low five bits means the tag number follows in base 128.
        int tag = peek(0) & 0x1F;
        if (tag != 31)
            return tag;
        tag = 0;
        for (int i = 1; ; i++) {
            int b = peek(i);
            if (b < 0)
                return -1;
            // For example, 1F 81 00 gives (1 << 7) | 0 = 128.
            tag = (tag << 7) | (b & 0x7F);
            if ((b & 0x80) == 0)
                return tag;
        }
    }

    /**
     * Replaces the identifier of the next element by the universal tag number tag, keeping its
     * constructed bit; used to read implicitly tagged elements as their universal type.
     */
    public void setCurrentTag(int tag) throws IOException {
        if (getCurrentTag() < 0)
            throw new ASN1FormatException("No element left to retag.");
        int n = 1;
        // n counts the identifier bytes: 1, plus each base-128 byte up to the first one with 0x80
        // clear.
        if ((peek(0) & 0x1F) == 31)
            while ((peek(n++) & 0x80) != 0)
                ;
        // Keeps bit 0x20 and sets the class to universal; tag must be below 31 to fit in one byte.
        replacePeeked(n, (peek(0) & 0x20) | tag);
    }
}
