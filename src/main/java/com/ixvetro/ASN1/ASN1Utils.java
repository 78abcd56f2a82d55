package com.ixvetro.ASN1;

import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 * Static helpers for ASN.1: generic parsing, base-128 and length encodings, implicit tagging
 * and the object identifier arcs the library uses.
 */
public final class ASN1Utils {

    private ASN1Utils() {
    }

    /** PKCS arc 1.2.840.113549.1. */
    public static final int[] pkcsID = {1, 2, 840, 113549, 1};

    /** RSA Data Security arc 1.2.840.113549. */
    public static final int[] rsaID = {1, 2, 840, 113549};

    /** OIW secsig algorithms arc 1.3.14.3.2. */
    public static final int[] oiwAlgID = {1, 3, 14, 3, 2};

    /** NIST algorithms arc 2.16.840.1.101.3.4. */
    public static final int[] nistAlgorithms = {2, 16, 840, 1, 101, 3, 4};

    /** X9.57 algorithms arc 1.2.840.10040.4. */
    public static final int[] xcmID = {1, 2, 840, 10040, 4};

    /** X9.42 arc 1.2.840.10046. */
    public static final int[] xkaID = {1, 2, 840, 10046};

    /** IANA ISAKMP/IPsec algorithms arc 1.3.6.1.5.5.8. */
    public static final int[] iana = {1, 3, 6, 1, 5, 5, 8};

    /** Entrust arc 1.2.840.113533.7. */
    public static final int[] entrustID = {1, 2, 840, 113533, 7};

    /** Arc of the Blowfish OIDs 1.3.6.1.4.1.3029.1. */
    public static final int[] dds = {1, 3, 6, 1, 4, 1, 3029, 1};

    /**
     * This library's private arc (a fixed placeholder under the enterprise arc, not a registered
     * value); only its 2.1 and 2.2 sub-arcs are used, for the cryptoki key identifiers.
     */
    public static final int[] ixvetroID = {1, 3, 6, 1, 4, 1, 59999};

    /**
     * Reads one complete ASN.1 object (DER, or BER with indefinite lengths) and returns it as the
     * matching class: universal BOOLEAN, INTEGER, BIT STRING, OCTET STRING, NULL, OBJECT
     * IDENTIFIER, the string types, SEQUENCE, SET, UTCTime and GeneralizedTime get their own
     * classes; any other tag gives an ASN1GenericPrimitive or ASN1GenericConstructed. The stream
     * is left right after the object.
     */
    public static ASN1Object inputASN1Object(InputStream is) throws IOException {
        // The parser for the element always reads the unread byte again, so nothing is left in ps
        // and is stops right after the object.
        PushbackInputStream ps = new PushbackInputStream(is);
        int c = Utils.inputByte(ps) & 0xFF;
        ps.unread(c);
        // 0xC0 keeps the two class bits, and 0 is universal.
        if ((c & 0xC0) == ASN1.UNIVERSAL) {
            // The switch uses only the low five bits, so a high-tag identifier (value 31) falls
            // through to the generic classes.
            switch (c & 0x1F) {
            case 1: return new ASN1Boolean(ps);
            case 2: return new ASN1Integer(ps);
            case 3: return new ASN1BitString(ps);
            case 4: return new ASN1OctetString(ps);
            case 5: return new ASN1Null(ps);
            case 6: return new ASN1ObjectID(ps);
            case ASN1.UTF8STRING: case ASN1.PRINTABLESTRING: case ASN1.T61STRING:
            case ASN1.IA5STRING: case ASN1.GRAPHICSTRING: case ASN1.VISIBLESTRING:
            case ASN1.GENERALSTRING: case ASN1.UNIVERSALSTRING: case ASN1.BMPSTRING:
                return new ASN1String(ps);
            case ASN1.SEQUENCE: return new ASN1Sequence(ps);
            case ASN1.SET: return new ASN1Set(ps);
            case 23: case 24: return new ASN1Date(ps);
            default:
            }
        }
        // 0x20 is the constructed bit; universal types matched above never reach this check.
        if ((c & 0x20) != 0)
            return new ASN1GenericConstructed(ps);
        return new ASN1GenericPrimitive(ps);
    }

    /**
     * Reads one complete ASN.1 object from an encoding.
     */
    public static ASN1Object inputASN1Object(byte[] b) throws IOException {
        return inputASN1Object(new UnsyncByteArrayInputStream(b));
    }

    /**
     * Number of 7-bit groups needed for v (1 for 0).
     */
    public static int lengthBase128(int v) {
        int n = 1;
        // The shift is unsigned, so a negative v counts as 32 bits and gives 5.
        while ((v >>>= 7) != 0)
            n++;
        return n;
    }

    /**
     * Number of base-256 digits of v (1 for 0).
     */
    public static int lengthBase256(int v) {
        int n = 1;
        // A negative v gives 4.
        while ((v >>>= 8) != 0)
            n++;
        return n;
    }

    /**
     * Writes v big-endian in base 128, with 0x80 set on all bytes but the last.
     */
    public static void outputBase128(int v, OutputStream os) throws IOException {
        os.write(toBytesBase128(v));
    }

    /**
     * Returns v big-endian in base 128, with 0x80 set on all bytes but the last.
     */
    public static byte[] toBytesBase128(int v) {
        int n = lengthBase128(v);
        byte[] b = new byte[n];
        // Fills from the last byte, the only one with 0x80 clear: 300 gives 82 2C.
        for (int i = n - 1; i >= 0; i--, v >>>= 7)
            b[i] = (byte) ((v & 0x7F) | (i == n - 1 ? 0 : 0x80));
        return b;
    }

    /**
     * Reads a base-128 number whose bytes but the last have 0x80 set.
     */
    public static int inputBase128(InputStream is) throws IOException {
        int v = 0;
        int b;
        do {
            b = Utils.inputByte(is);
            // More than five bytes shift the high bits out of the int.
            v = (v << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return v;
    }

    /**
     * Writes a DER length: one byte below 128, else 0x80 plus the number of
     * length bytes followed by the length big-endian.
     */
    public static void outputLengthBytes(OutputStream os, int len) throws IOException {
        if (len < 128) {
            os.write(len);
            return;
        }
        // For example, 300 takes 2 bytes and is written 82 01 2C.
        int n = lengthBase256(len);
        os.write(0x80 + n);
        for (int i = n - 1; i >= 0; i--)
            os.write(len >>> (8 * i));
    }

    /**
     * True if value starts with all arcs of prefix (equal arrays included).
     */
    public static boolean isPrefix(int[] prefix, int[] value) {
        if (prefix.length > value.length)
            return false;
        for (int i = 0; i < prefix.length; i++)
            if (prefix[i] != value[i])
                return false;
        return true;
    }

    /**
     * Tag number held in an identifier byte (its low five bits).
     */
    public static int getTag(int tagByte) {
        // A result of 31 means the tag number follows in later bytes, not tag 31.
        return tagByte & 0x1F;
    }

    /**
     * Returns obj implicitly tagged with context-specific [tag]: the body stays, the identifier is
     * replaced, keeping the constructed bit.
     */
    public static ASN1Object addImplicitTag(ASN1Object obj, int tag) {
        byte[] b = Utils.toBytes(obj);
        // b[0] is obj's identifier byte, and its bit 0x20 tells primitive from constructed.
        if ((b[0] & 0x20) == 0)
            return new ASN1GenericPrimitive(obj, tag);
        try {
            // Splits the constructed body back into its elements so that [tag] wraps the same
            // contents under a new header.
            ASN1ConstructedInputStream cis =
                new ASN1ConstructedInputStream(new UnsyncByteArrayInputStream(b));
            Vector v = new Vector();
            while (cis.hasMoreData())
                v.addElement(inputASN1Object(cis));
            cis.terminate();
            // The result is a context-specific constructed [tag] holding obj's elements in order.
            return new ASN1GenericConstructed(v, tag);
        } catch (IOException e) {
            // The encoding comes from obj itself, so a failure means obj wrote a malformed one.
            throw new StreamableInputException(e.toString());
        }
    }
}
