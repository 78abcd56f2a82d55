package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN1 BOOLEAN, written as 0xFF for true and 0x00 for false; any non-zero content reads true.
 */
public class ASN1Boolean implements ASN1TaggedObject {

    /**
     * The header is shared by all instances because every BOOLEAN has tag 1 and a one-byte body.
     */
    private static final ASN1Header header = new ASN1Header(1, ASN1.UNIVERSAL, ASN1.PRIMITIVE, 1);
    private boolean value;

    /**
     * A BOOLEAN of the given value.
     */
    public ASN1Boolean(boolean value) {
        this.value = value;
    }

    /**
     * Reads a BOOLEAN.
     */
    public ASN1Boolean(InputStream in) throws IOException {
        input(in);
    }

    /**
     * Primitive header of tag 1, length 1.
     */
    public ASN1Header getHeader() {
        return header;
    }

    public String toString() {
        return "BOOLEAN " + value;
    }

    /**
     * Reads a BOOLEAN.
     */
    public void input(InputStream in) throws IOException {
        value = inputValue(in);
    }

    /**
     * Reads a BOOLEAN and returns its value.
     */
    public static boolean inputValue(InputStream in) throws IOException {
        ASN1Header h = new ASN1Header(in);
        h.checkTagClass(ASN1.UNIVERSAL);
        h.checkTag(1);
        h.checkEncodingMethod(ASN1.PRIMITIVE);
        // Only one content byte is allowed, and the length is checked before any body byte is
        // read.
        if (h.getBodyLength() != 1)
            throw new ASN1FormatException("BOOLEAN of length " + h.getBodyLength() + ".");
        // Any non-zero byte reads as true, so 0x01 reads back as true but is written out again as
        // 0xFF.
        return h.readBody(in)[0] != 0;
    }

    /**
     * Writes the header and 0xFF or 0x00.
     */
    public void output(OutputStream out) throws IOException {
        header.output(out);
        out.write(value ? 0xFF : 0x00);
    }

    /**
     * Length of the whole encoding (3).
     */
    public int length() {
        return header.totalLength();
    }
}
