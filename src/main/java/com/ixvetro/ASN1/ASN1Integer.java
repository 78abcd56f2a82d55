package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * ASN1 Integer type represented as a BigInteger.
 */
public class ASN1Integer implements ASN1TaggedObject {

    /**
    * input and decode an ASN1 integer from an input stream
    */
    public ASN1Integer(InputStream is) throws IOException {
        initialize(inputValue(is));
    }

    /**
     * construct an ASN1 integer from a BigInteger value
     * @param iValue
     *        BigInteger for integer value.
     */
    public ASN1Integer(BigInteger iValue) {
        initialize(iValue);
    }

    /**
     * construct an ASN1 integer from a long value
     */
    public ASN1Integer(long value) {
        this(BigInteger.valueOf(value));
    }

    /**
     * The header length is derived from the value so it matches the bytes written by output.
     */
    private void initialize(BigInteger iValue) {
        this.value = iValue;
        this.header = new ASN1Header(2, ASN1.UNIVERSAL,
                                     ASN1.PRIMITIVE, bodyLength(iValue));
    }

    public ASN1Header getHeader() {
        return header;
    }

    /**
     * Return BigInteger for encoded integer.
     */
    public BigInteger getValue() {
        return value;
    }

    public int intValue() {
        return value.intValue();
    }

    public long longValue() {
        return value.longValue();
    }

    /**
     * Return true if the value of this object can fit into the positive
     * or negative range of integer and the given number matches the value
     * of this object.
     */
    public boolean equals(int other) {
        // Up to 31 magnitude bits fit in a signed int; beyond that intValue would truncate and
        // could match wrongly.
        if (value.bitLength() > 31) {
            return false;
        }
        return value.intValue() == other;
    }

    public String toString() {
        return "INTEGER " + value.toString();
    }

    public void input(InputStream is) throws IOException {
        initialize(inputValue(is));
    }

    public static BigInteger inputValue(InputStream is) throws IOException {
        ASN1Header h = new ASN1Header(is);
        h.checkTagClass(ASN1.UNIVERSAL);
        h.checkTag(2);
        h.checkEncodingMethod(ASN1.PRIMITIVE);
        // The body is read as big-endian two's complement; an empty body makes BigInteger throw.
        return new BigInteger(h.readBody(is));
    }

    public void output(OutputStream os) throws IOException
    {
        this.header.output(os);
        outputBody(os, value);
    }

    public int length() {
        return header.totalLength();
    }

    public static void outputValue(OutputStream os, BigInteger value)
       throws IOException
    {
       outputValueWithTag(os, value, 2, ASN1.UNIVERSAL);
    }

    public static void outputValue(OutputStream os, int value)
       throws IOException
    {
       outputValue(os, BigInteger.valueOf(value));
    }

    public static void outputValueWithTag(OutputStream os, BigInteger value,
                                          int tag)
       throws IOException
    {
        // Default tag class 128 is context-specific, for implicitly tagged integers.
        outputValueWithTag(os, value, tag, 128);
    }

    private static int bodyLength(BigInteger value) {
        // Matches toByteArray: minimal two's complement needs bitLength/8 + 1 bytes. Example: 255
        // has 8 bits, so 2 bytes 00 FF; 127 has 7 bits, so 1 byte.
        return value.bitLength() / 8 + 1;
    }

    private static void outputValueWithTag(OutputStream os, BigInteger value,
                                           int tag, int tagClass)
       throws IOException
    {
       // Tag and class are added into one identifier byte, so this holds only for tags under 31.
       os.write(tagClass + tag);
       ASN1Utils.outputLengthBytes(os, bodyLength(value));
       outputBody(os, value);
    }

    private static void outputBody(OutputStream os, BigInteger value)
       throws IOException
    {
       os.write(value.toByteArray());
    }

    private ASN1Header header;
    private BigInteger value;
}
