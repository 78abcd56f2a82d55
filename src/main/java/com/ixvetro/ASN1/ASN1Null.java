/*
 * Represents the ASN.1 NULL value, which carries no content. All instances share one static header
 * of universal tag 5 with zero length, output writes just that header, and input only validates
 * what it reads.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN1 NULL object.
 */
public class ASN1Null implements ASN1TaggedObject {
    private static final ASN1Header header = new ASN1Header(5, ASN1.UNIVERSAL,
                                                            ASN1.PRIMITIVE, 0);
    public ASN1Null() {
    }

    public ASN1Null(InputStream is) throws IOException {
        input(is);
    }

    public ASN1Header getHeader() {
        return header;
    }

    public String toString() {
        return "NULL";
    }

    public void input(InputStream is) throws IOException {
        ASN1Header h = new ASN1Header(is);
        h.checkTagClass(ASN1.UNIVERSAL);
        h.checkTag(5);
        h.checkEncodingMethod(ASN1.PRIMITIVE);
        // A NULL must have an empty body, so any other length is rejected. Nothing is stored,
        // because every NULL is the same.
        if (h.getBodyLength() != 0) {
            throw new ASN1FormatException(
                          "NULL object has non-zero length.");
        }
    }

    public int length() {
        return header.totalLength();
    }

    public void output(OutputStream os) throws IOException
    {
        header.output(os);
    }
}
