/*
 * Wraps an ASN.1 OCTET STRING as a byte array with a universal tag 4 header built from the array's
 * length. Reading accepts either the primitive form or the constructed form, whose segments are
 * read recursively and joined. Writing always produces the primitive form with a definite length.
 * The static outputValue methods write the encoding straight from an array or a slice of one.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represent an octet string, providing access to the octets as a byte
 * array.
 */
public class ASN1OctetString implements ASN1TaggedObject {

    /**
     * Reads an octet string from the input stream.
     */
    public ASN1OctetString(InputStream is) throws IOException {
        initialize(inputValue(is));
    }

    public ASN1OctetString(byte[] iValue) {
        initialize(iValue);
    }

    private void initialize(byte[] value)
    {
        this.value = value;
        // The array is kept without copying, and the header records its length.
        this.header = makeHeader(value.length);
    }

    /**
     * Get ASN1 header object.
     */
    public ASN1Header getHeader() {
        return header;
    }

    /**
     * Get byte array for octet string value.
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * The length is taken as given, so a caller that writes the octets separately must write
     * exactly that many.
     */
    public static ASN1Header makeHeader(int length) {
        return new ASN1Header(4, ASN1.UNIVERSAL, ASN1.PRIMITIVE, length);
    }

    public String toString() {
        return "OCTET STRING " + Utils.toHexString(value);
    }

    public void input(InputStream is) throws IOException {
        initialize(inputValue(is));
    }

    public static byte[] inputValue(InputStream is) throws IOException {
        ASN1Header h = new ASN1Header(is);
        h.checkTagClass(ASN1.UNIVERSAL);
        h.checkTag(4);
        byte[] data;
        if (h.getEncodingMethod() == ASN1.PRIMITIVE)
            data = h.readBody(is);
        else {
            UnsyncByteArrayOutputStream collector =
                new UnsyncByteArrayOutputStream();
            // In the constructed form, each segment is itself an OCTET STRING read through an
            // ASN1ConstructedInputStream over this item's header. Because inputValue is called
            // recursively, a segment may be constructed too, and the segments are concatenated in
            // order.
            ASN1ConstructedInputStream cis =
                new ASN1ConstructedInputStream(is, h);
            while (cis.hasMoreData())
                collector.write(inputValue(cis));
            cis.terminate();
            data = collector.toByteArray();
        }
        return data;
    }

    public void output(OutputStream os) throws IOException
    {
        header.output(os);
        os.write(value);
    }

    public int length() {
        return header.totalLength();
    }

    public static void outputValue(OutputStream os, byte[] value)
       throws IOException
    {
       outputValueWithTag(os, value, 4, ASN1.UNIVERSAL);
    }

    public static void outputValue(OutputStream os,
                                   byte[] value, int offset, int length)
       throws IOException
    {
       outputValueWithTag(os, value, offset, length, 4, ASN1.UNIVERSAL);
    }

    public static void outputValueWithTag(OutputStream os, byte[] value,
                                          int tag)
       throws IOException
    {
        outputValueWithTag(os, value, tag, 128);
    }

    public static void outputValueWithTag(OutputStream os, byte[] value,
                                          int offset, int length, int tag)
       throws IOException
    {
        outputValueWithTag(os, value, offset, length, tag, 128);
    }

    private static void outputValueWithTag(OutputStream os, byte[] value,
                                           int tag, int tagClass)
       throws IOException
    {
       outputValueWithTag(os, value, 0, value.length, tag, tagClass);
    }

    private static void outputValueWithTag(OutputStream os, byte[] value,
                                           int offset, int length,
                                           int tag, int tagClass)
       throws IOException
    {
       // The identifier is the single byte tagClass + tag, so only tags below 31 fit. The public
       // WithTag overloads pass 128, the context-specific class.
       os.write(tagClass + tag);
       ASN1Utils.outputLengthBytes(os, length);
       // Only length bytes starting at offset are written, matching the length just encoded.
       os.write(value, offset, length);
    }

    private ASN1Header header;
    private byte[] value;
}
