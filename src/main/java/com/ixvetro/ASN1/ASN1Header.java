/*
 * Parses and writes the identifier and length octets of a BER-style tag-length-value item, and
 * reads or skips the body that follows. inputTag sets the method to 0 or 1 from the constructed
 * bit, and inputLength changes it to 2 for an indefinite length, leaving the body length at -1.
 * Reading must start at an identifier byte. After input, the stream sits at the body, so readBody,
 * skipBody or headerAndBody has to consume it before the next item's header is read. Output writes
 * only the header, so callers write the body themselves.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Object representing an ASN1 header.
 */
public class ASN1Header implements Streamable, ASN1 {

    public ASN1Header() {
    }

    /**
     * Encoding method will be constructed with indefinite length,
     * body length will be unknown.
     */
    public ASN1Header(int tag, int tagClass) {
        this(tag, tagClass, 2, -1);
    }

    public ASN1Header(int tag, int tagClass, int method, int len) {
        this.tag = tag;
        this.tagClass = tagClass;
        this.method = method;
        this.bodyLength = len;
    }

    public ASN1Header(InputStream is) throws IOException
    {
        input(is);
    }

    public int getTag() {
        return tag;
    }

    public int getTagClass() {
        return tagClass;
    }

    public int getEncodingMethod() {
        return method;
    }

    public int getBodyLength() {
        return bodyLength;
    }

    /**
     * Length of the header.
     * If the object is disassembled as <header, body> pair, then the
     * <pre>length() + bodyLength</pre> equals the length of the entire object.
     */
    public int length() {
        return tagLength() + bodyLengthLength();
    }

    int tagLength() {
        // Tags below 31 fit in the low five bits of the identifier byte, and larger ones add the
        // base-128 bytes that follow it.
        return 1 + (tag < 31 ? 0 : ASN1Utils.lengthBase128(tag));
    }

    int bodyLengthLength() {
        // A length below 128 is the single short-form length byte; a larger one needs a count byte
        // plus the length bytes. An indefinite length of -1 also gives 1, which matches the lone
        // 0x80 byte that outputLength writes.
        return 1 + (bodyLength < 128 ? 0 : ASN1Utils.lengthBase256(bodyLength));
    }

    /**
     * Total length of encoded object.
     */
    public int totalLength() {
        return length() + bodyLength;
    }

    public String toString() {
        return tagClassToString(tagClass) + " "
               + (tagClass == UNIVERSAL
                  ? tagToString(tag)
                  : Integer.toString(tag))
               + " " + encodingMethodToString(method)
               + " length="
               + (method == 2 ?
                  "unknown" : Integer.toString(bodyLength));
    }

    public String tagClassToString(int tagClass)
    {
        // The class occupies the top two bits of the identifier byte, so shifting by 6 gives an
        // index from 0 to 3. For example, 0x80 gives 2, which is "context-specific".
        return tagClasses[tagClass >> 6];
    }

    public String tagToString(int tag)
    {
        return tag < universalTags.length
            ? universalTags[tag] : Integer.toString(tag);
    }

    public String encodingMethodToString(int encodingMethod)
    {
        return encodingMethods[encodingMethod];
    }

    public void checkTagClass(int expectedTagClass)
            throws ASN1FormatException {
        if (tagClass != expectedTagClass)
            throw new ASN1FormatException(
                     "Got tag class "
                     + tagClassToString(tagClass)
                     + " instead of "
                     + tagClassToString(expectedTagClass) + ".");

    }

    public void checkTag(int expectedTag) throws ASN1FormatException {
        if (tag != expectedTag)
            throw new ASN1FormatException(
                      "Got tag " + tag
                      + " instead of " + expectedTag + ".");
    }

    public void checkEncodingMethod(int expectedMethod)
            throws ASN1FormatException {
        if (method != expectedMethod)
            throw new ASN1FormatException(
                      "Got encoding method "
                      + encodingMethodToString(method)
                      + " instead of "
                      + encodingMethodToString(expectedMethod) + ".");
    }

    void outputTag(OutputStream os) throws IOException
    {
        // The value 31 in the low bits marks the high-tag-number form, whose number follows in
        // base 128. For example, tag 40 in class 0x80 with a constructed method gives 0x80 | 0x1F
        // | 0x20 = 0xBF, followed by the base-128 bytes of 40.
        int t = tag < 31 ? tag : 31;
        int c = tagClass | t;
        // constructed bit
        if (method != PRIMITIVE)
            c |= 0x20;
        os.write(c);
        if (tag >= 31)
           ASN1Utils.outputBase128(tag, os);
    }

    void outputLength(OutputStream os) throws IOException
    {
        // Method 2 writes only 0x80, and the caller writes the body and its end-of-contents
        // marker, as headerAndBody does.
        if (method == 2)
            os.write(0x80);
        else
            ASN1Utils.outputLengthBytes(os, bodyLength);
    }

    public void output(OutputStream os) throws IOException
    {
        outputTag(os);
        outputLength(os);
    }

    public void input(InputStream is) throws IOException
    {
        inputTag(is);
        inputLength(is);
    }

    void inputTag(InputStream is) throws IOException
    {
        // Example: the byte 0xA3 gives class 0x80, method 1 from the 0x20 bit, and tag 3.
        int c = Utils.inputByte(is) & 0xFF;
        tagClass = c & 0xc0;
        method = (c & 0x20) == 0 ? 0 : 1;
        tag = c & 0x1f;
        if (tag == 31)
            tag = ASN1Utils.inputBase128(is);
    }

    void inputLength(InputStream is) throws IOException
    {
        // This must run after inputTag, because a 0x80 byte overrides the method read from the
        // constructed bit with 2.
        int n = Utils.inputByte(is) & 0xFF;
        if (n < 0x80)
            bodyLength = n;
        else if (n == 0x80) {
            method = 2;
            bodyLength = -1;    // unknown at this point
        }
        else {
            // In the long form, the low seven bits count the big-endian length bytes that follow,
            // at most 4. For example, 0x82 0x01 0x2C gives 300.
            n &= 0x7f;
            if (n > 4)
                throw new ASN1FormatException("Length is too big: takes "
                                              + n + " bytes");
            bodyLength = 0;
            while (n-- > 0) {
                bodyLength <<= 8;
                bodyLength |= Utils.inputByte(is) & 0xFF;
            }
            // Four bytes with the top bit set, such as 0x84 0x80 0x00 0x00 0x00, shift into a
            // negative int and are rejected.
            if (bodyLength < 0)
                throw new ASN1FormatException("Length is too big: "
                                              + (bodyLength & 0xFFFFFFFFL));
        }
    }

    public void skipBody(InputStream is) throws IOException
    {
        // An indefinite body is a run of nested items ended by a universal tag 0 of length 0. Each
        // nested item is skipped recursively, so indefinite items inside it are handled the same
        // way.
        if (method == 2) {
            while (true) {
                ASN1Header h = new ASN1Header();
                h.input(is);
                if (h.tagClass == UNIVERSAL &&
                    h.tag == 0 && h.bodyLength == 0)
                    break;
                h.skipBody(is);
            }
        }
        else {
            for (int i=0; i<bodyLength; i++)
                Utils.inputByte(is);
        }
    }

    public byte[] readBody(InputStream is) throws IOException
    {
        byte[] b;
        if (method != 2) {
            if (bodyLength <= READ_CHUNK_SIZE) {
                b = new byte[bodyLength];
                Utils.inputByteArray(b, is);
            }
            else {
                UnsyncByteArrayOutputStream baos =
                    new UnsyncByteArrayOutputStream();
                int remaining = bodyLength;
                // Bodies over 8192 bytes are read in 8192-byte steps, so memory is taken as data
                // actually arrives rather than all at once from the declared length.
                while (remaining > 0) {
                    byte[] chunk =
                        new byte[Math.min(remaining, READ_CHUNK_SIZE)];
                    Utils.inputByteArray(chunk, is);
                    baos.write(chunk);
                    remaining -= chunk.length;
                }
                b = baos.toByteArray();
            }
        }
        else {
            // Indefinite length: the returned body is the nested objects re-encoded with their
            // headers, without this object's end-of-contents marker.
            UnsyncByteArrayOutputStream baos =
                new UnsyncByteArrayOutputStream();
            while (true) {
                ASN1Header h = new ASN1Header();
                h.input(is);
                // Only a universal tag 0 with length 0 ends the body, and that marker is read and
                // dropped.
                if (h.tagClass == UNIVERSAL &&
                    h.tag == 0 && h.bodyLength == 0) {
                    b = baos.toByteArray();
                    break;
                }
                // Nested objects are written back as read: a definite length from its header, an
                // indefinite one with its end-of-contents marker.
                baos.write(h.headerAndBody(is));
            }
        }
        return b;
    }

    /**
     * Returns the whole object as a byte array, with the end-of-contents marker of an indefinite
     * length.
     */
    public byte[] headerAndBody(InputStream is) throws IOException
    {
        // Call this on a header just read, with the stream at the start of its body. The body is
        // read first so the buffer can be sized exactly.
        byte[] body = readBody(is);
        // Indefinite objects get two zero bytes after the body, the end-of-contents marker that
        // readBody consumed but did not return.
        int eoc = method == 2 ? 2 : 0;
        FixedByteArrayOutputStream baos =
            new FixedByteArrayOutputStream(length() + body.length + eoc);
        output(baos);
        baos.write(body);
        baos.write(new byte[eoc]);
        return baos.toByteArray();
    }

    /**
     * method is 0 or 1 from the constructed bit, or 2 for an indefinite length, in which case
     * bodyLength is -1.
     */
    private int tag, tagClass, method, bodyLength;
    private static final int READ_CHUNK_SIZE = 8192;
    private static final String[] tagClasses = {
        "universal", "application", "context-specific", "private"
        };

    /**
     * Indexed by universal tag number, and numbers with no name here are printed as digits.
     */
    private static final String[] universalTags = {
        "END OF CONTENTS",         "BOOLEAN",          "INTEGER",
        "BIT STRING",              "OCTET STRING",     "NULL",
        "OBJECT IDENTIFIER",       "ObjectDescriptor", "EXTERNAL",
        "REAL",                    "ENUMERATED",       "11",
        "12",                      "13",               "14",
        "15",                      "SEQUENCE",         "SET",
        "NumericString",           "PrintableString",  "T61String",
        "VideotexString",          "IA5String",        "UTCTime",
        "GeneralizedTime",         "GraphicString",    "VisibleString",
        "GeneralString",           "UniversalString",  "29",
        "BMPString"
        };

    /**
     * Index 2 is the indefinite-length form, which is also constructed.
     */
    private static final String[] encodingMethods = {
        "primitive", "constructed", "constructed"
        };
}
