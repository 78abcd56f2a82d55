package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the contents of a SET element by element.
 */
public class ASN1SetInputStream extends ASN1ConstructedInputStream {

    /**
     * Reads a universal, constructed SET header from in.
     */
    public ASN1SetInputStream(InputStream in) throws IOException {
        super(in);
        // Only the header is checked; the elements are read in their encoded order like any
        // constructed content.
        getHeader().checkTagClass(ASN1.UNIVERSAL);
        getHeader().checkTag(ASN1.SET);
    }
}
