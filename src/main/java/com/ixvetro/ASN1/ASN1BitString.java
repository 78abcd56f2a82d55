package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * ASN1 BIT STRING. The body is the count of unused bits in the last byte followed by the
 * bytes; bit i is bit <code>0x80 &gt;&gt;&gt; (i % 8)</code> of byte i / 8.
 */
public class ASN1BitString implements ASN1TaggedObject {

    private ASN1Header header;
    private byte[] value;
    private int unusedBits;

    /**
     * A bit string of all bits of value (no unused bits); the array is kept without a copy.
     */
    public ASN1BitString(byte[] value) {
        initialize(value, 0);
    }

    /**
     * A bit string holding <code>v.toByteArray()</code>; <code>intValue()</code> gives v back.
     */
    public ASN1BitString(BigInteger v) {
        // No unused bits are recorded, so a sign byte from toByteArray counts as bits: 128 gives
        // 00 80, a 16-bit string.
        initialize(v.toByteArray(), 0);
    }

    /**
     * A bit string of nBits clear bits, trailing clear bits included.
     */
    public ASN1BitString(int nBits) {
        // Rounds up to whole bytes: 10 bits give 2 bytes with 6 unused bits.
        int n = (nBits + 7) / 8;
        initialize(new byte[n], 8 * n - nBits);
    }

    /**
     * Reads a BIT STRING.
     */
    public ASN1BitString(InputStream in) throws IOException {
        input(in);
    }

    private void initialize(byte[] value, int unusedBits) {
        this.value = value;
        this.unusedBits = unusedBits;
        // The body length counts the leading unused-bits byte as well as the value bytes.
        header = new ASN1Header(3, ASN1.UNIVERSAL, ASN1.PRIMITIVE, value.length + 1);
    }

    /**
     * Primitive header of tag 3.
     */
    public ASN1Header getHeader() {
        return header;
    }

    /**
     * The bytes, without the unused-bits count.
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * Sets bit i.
     */
    public void setBit(int i) {
        // Bit 0 is the top bit of byte 0, so setBit(9) ors 0x40 into byte 1; an i past the bytes
        // throws ArrayIndexOutOfBoundsException.
        value[i / 8] |= 0x80 >>> (i % 8);
    }

    /**
     * True if bit i is set.
     */
    public boolean testBit(int i) {
        return (value[i / 8] & (0x80 >>> (i % 8))) != 0;
    }

    /**
     * Number of bits: eight per byte less the unused ones.
     */
    public int bitLength() {
        return 8 * value.length - unusedBits;
    }

    /**
     * The bytes read as a big-endian two's complement number, as the BigInteger constructor
     * stored them.
     */
    public int intValue() {
        // An empty value gives 0, because BigInteger rejects an empty array; only the low 32 bits
        // are kept.
        return value.length == 0 ? 0 : new BigInteger(value).intValue();
    }

    public String toString() {
        return "BIT STRING " + Utils.toHexString(value)
            + (unusedBits == 0 ? "" : " (" + unusedBits + " unused bits)");
    }

    /**
     * Reads a BIT STRING.
     */
    public void input(InputStream in) throws IOException {
        byte[] body = inputBody(in);
        byte[] v = new byte[body.length - 1];
        System.arraycopy(body, 1, v, 0, v.length);
        // inputBody has already checked that body[0] lies in 0..7.
        initialize(v, body[0]);
    }

    /**
     * Reads a BIT STRING and returns its bytes without the unused-bits count.
     */
    public static byte[] inputValue(InputStream in) throws IOException {
        byte[] body = inputBody(in);
        byte[] v = new byte[body.length - 1];
        System.arraycopy(body, 1, v, 0, v.length);
        return v;
    }

    /**
     * Reads a primitive BIT STRING and returns its body, checking the unused-bits count.
     */
    private static byte[] inputBody(InputStream in) throws IOException {
        ASN1Header h = new ASN1Header(in);
        h.checkTagClass(ASN1.UNIVERSAL);
        h.checkTag(3);
        h.checkEncodingMethod(ASN1.PRIMITIVE);
        byte[] body = h.readBody(in);
        // The count must be 0..7, and a string with no bytes after the count must have a count of
        // 0. A body with no count byte also fails here, before the array size could go negative.
        if (body.length == 0 || body[0] < 0 || body[0] > 7
            || (body.length == 1 && body[0] != 0))
            throw new ASN1FormatException("Invalid BIT STRING unused bits count.");
        return body;
    }

    /**
     * Writes the header, the unused-bits count and the bytes.
     */
    public void output(OutputStream out) throws IOException {
        header.output(out);
        // The header length already includes this count byte.
        out.write(unusedBits);
        out.write(value);
    }

    /**
     * Length of the whole encoding.
     */
    public int length() {
        return header.totalLength();
    }
}
