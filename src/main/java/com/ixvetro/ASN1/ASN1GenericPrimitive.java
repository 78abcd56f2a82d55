/*
 * Holds any primitive ASN.1 value as a header plus a raw body byte array, without interpreting the
 * content. An instance can come from raw bytes, from another ASN1Object whose content bytes are
 * reused under a new tag, or from a stream whose identifier byte must say primitive. The header is
 * always rebuilt from the body length, and output writes that header followed by the body
 * unchanged. Tag class 128 is the context-specific class, and every constructor that omits a class
 * uses it.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN1 primitive of arbitrary tag.
 */
public class ASN1GenericPrimitive implements ASN1TaggedObject {

    public ASN1GenericPrimitive(byte[] body, int tag) {
        this(body, tag, 128);
    }

    public ASN1GenericPrimitive(byte[] body, int tag, int tagClass) {
        initialize(body, tag, tagClass);
    }

    public ASN1GenericPrimitive(ASN1Object object, int tag) {
        this(object, tag, 128);
    }

    public ASN1GenericPrimitive(ASN1Object object, int tag, int tagClass) {
        // The object is serialized and only its header is parsed, so its own tag and class are
        // dropped and its content bytes become this body. A read failure surfaces as the unchecked
        // StreamableInputException.
        UnsyncByteArrayInputStream inputStream = new UnsyncByteArrayInputStream(Utils.toBytes(object));
        ASN1Header h;

        try {
            h = new ASN1Header(inputStream);
            initialize(h.readBody(inputStream), tag, tagClass);
        } catch (IOException e) {
            throw new StreamableInputException(e.toString());
        }
    }

    public ASN1GenericPrimitive(InputStream is) throws IOException {
        input(is);
    }

    /**
     * This constructor additionally specifies the expected tag.
     * A check is performed to ensure that the encountered tag matches.
     * If not, an exception is thrown.
     */
    public ASN1GenericPrimitive(InputStream is, int tag) throws IOException {
        this(is, tag, 128);
    }

    public ASN1GenericPrimitive(InputStream is, int tag, int tagClass)
            throws IOException {
        // The whole body is read before the tag and class are checked, so after a mismatch the
        // stream has already moved past this object.
        input(is);
        header.checkTag(tag);
        header.checkTagClass(tagClass);
    }

    private void initialize(byte[] body, int tag, int tagClass) {
        // The array is kept without copying, and the header records its current length.
        this.body = body;
        this.header = new ASN1Header(tag, tagClass,
                ASN1.PRIMITIVE, body.length);
    }

    public ASN1Header getHeader() {
        return header;
    }

    public int getTag() {
        return header.getTag();
    }

    public int getTagClass() {
        return header.getTagClass();
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Get a version of this object with a new tag number and tag class.
     */
    public ASN1Object withTag(int tag, int tagClass) throws IOException {
        // Encodes a fresh header plus the same body into an exactly sized buffer. It then parses
        // those bytes back with ASN1Utils.inputASN1Object, so the returned object is the one that
        // parser builds from them.
        ASN1Header newHeader = new ASN1Header(tag, tagClass,
                                              ASN1.PRIMITIVE, body.length);
        FixedByteArrayOutputStream baos =
            new FixedByteArrayOutputStream(newHeader.length() + body.length);
        newHeader.output(baos);
        baos.write(body);
        byte[] data = baos.getBytes();
        UnsyncByteArrayInputStream is =
            new UnsyncByteArrayInputStream(data);
        return ASN1Utils.inputASN1Object(is);
    }

    /**
     * Get a version of this object with a new tag number
     * in the universal class.
     */
    public ASN1Object withTag(int tag) throws IOException {
        return withTag(tag, ASN1.UNIVERSAL);
    }

    public void input(InputStream is) throws IOException {
        ASN1Header h = new ASN1Header(is);
        h.checkEncodingMethod(ASN1.PRIMITIVE);
        byte[] b = h.readBody(is);
        initialize(b, h.getTag(), h.getTagClass());
    }

    public void output(OutputStream out) throws IOException {
        header.output(out);
        out.write(body);
    }

    public int length() {
        return header.totalLength();
    }

    /**
     * The tag in brackets, with its class unless context-specific, then the contents in hex.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        // 128 is the context-specific class, so tag 3 in that class prints as "[3] " followed by
        // the hex body. Other classes add their name, such as "[application 3] " for class 0x40.
        if (header.getTagClass() != 128)
            sb.append(header.tagClassToString(header.getTagClass())).append(' ');
        return sb.append(header.getTag()).append("] ").append(Utils.toHexString(body)).toString();
    }

    private byte[] body;
    private ASN1Header header;
}
