/*
 * Models an ASN.1 object identifier as its array of integer arcs together with the encoded content
 * bytes, both fixed when initialize runs. Constructors build the arcs from a dotted string, from
 * an array or identifier plus a suffix, or by decoding a stream. initialize then encodes the arcs,
 * records the header and clears the cached hash. Equality and hashing compare the encoded bytes
 * rather than the arcs, and the static outputValue methods write an identifier straight from arcs.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * The ASN1 ObjectIdentifier type.
 */
public class ASN1ObjectID implements ASN1TaggedObject {

    public ASN1ObjectID(InputStream is) throws IOException {
        input(is);
    }

    public ASN1ObjectID(int[] value) {
        initialize(value);
    }

    /**
     * Create an ASN1ObjectID from a string of dot-separated numbers
     * e.g., "1.2.840.113549.1".
     */
    public ASN1ObjectID(String s) {
        // StringTokenizer skips empty tokens, so "1..2" yields the arcs 1 and 2, and the array is
        // sized from countTokens before any parsing.
        StringTokenizer st = new StringTokenizer(s, ".");
        int[] value = new int[st.countTokens()];
        try {
            int len = value.length;
            for (int i=0; i<len; i++)
                value[i] = Integer.parseInt(st.nextToken());
        }
        catch (NumberFormatException e) {
            // A non-numeric arc is reported as the unchecked InvalidFormatException.
            throw new InvalidFormatException(e.toString());
        }
        initialize(value);
    }

    /**
     * Create an ASN1ObjectID by concatenating prefix and suffix
     * where prefix is an object int array instead of another ASN1ObjectID.
     */
    public ASN1ObjectID(int[] prefix, int[] suffix) {
        int[] value = new int[prefix.length + suffix.length];
        System.arraycopy(prefix, 0, value, 0, prefix.length);
        System.arraycopy(suffix, 0, value, prefix.length, suffix.length);
        initialize(value);
    }

    public ASN1ObjectID(ASN1ObjectID prefix, int[] suffix) {
        this(prefix.getValue(), suffix);
    }

    public ASN1ObjectID(ASN1ObjectID prefix, int suffix) {
        this(prefix.getValue(), suffix);
    }

    public ASN1ObjectID(int[] prefix, int o1) {
        this(prefix, new int[] { o1 });
    }

    public ASN1ObjectID(int[] prefix, int o1, int o2) {
        this(prefix, new int[] { o1, o2 });
    }

    public ASN1ObjectID(int[] prefix, int o1, int o2, int o3) {
        this(prefix, new int[] { o1, o2, o3});
    }

    public ASN1ObjectID(int[] prefix, int o1, int o2, int o3, int o4) {
        this(prefix, new int[] { o1, o2, o3, o4});
    }

    private void initialize(int[] value)
    {
        // At least two arcs are needed, because encodeValue reads value[0] and value[1]. The array
        // is stored without copying.
        this.value = value;
        this.encoded = encodeValue(value);
        this.header = new ASN1Header(6, ASN1.UNIVERSAL,
                                     ASN1.PRIMITIVE, encoded.length);
        // -1 marks the hash as not yet computed, and hashCode fills it on first use.
        this.hash = -1;
    }

    public ASN1Header getHeader() {
        return header;
    }

    public int[] getValue() {
        return value;
    }

    public byte[] getEncodedValue() {
        return encoded;
    }

    /**
     * Returns the ObjectID suffix if this ObjectID has the specified
     * ObjectID as prefix, or null otherwise.
     */
    public int[] suffix(int[] prefix) {
        int[] value = getValue();
        // Example: the arcs 1.2.840.113549.1.1 with the prefix 1.2.840.113549 give {1, 1}.
        if (ASN1Utils.isPrefix(prefix, value)) {
            int plen = prefix.length;
            int len = value.length - plen;
            int[] val = new int[len];
            System.arraycopy(value, plen, val, 0, len);
            return val;
        }
        else
            return null;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj == null || (getClass() != obj.getClass()))
            return false;
        else
            return Utils.areEqual(encoded, ((ASN1ObjectID)obj).
                                  getEncodedValue());
    }

    public boolean equals(int[] prefix, int[] value) {
        // Builds a temporary identifier from the prefix and suffix and compares the encodings.
        return this.equals(new ASN1ObjectID(prefix, value));
    }

    public boolean equals(int[] prefix, int o1) {
        return this.equals(prefix, new int[] { o1 });
    }

    public boolean equals(int[] prefix, int o1, int o2) {
        return this.equals(prefix, new int[] { o1, o2 });
    }

    public boolean equals(int[] prefix, int o1, int o2, int o3) {
        return this.equals(prefix, new int[] { o1, o2, o3 });
    }

    public boolean equals(int[] prefix, int o1, int o2, int o3, int o4) {
        return this.equals(prefix, new int[] { o1, o2, o3, o4});
    }

    public int hashCode() {
        if (hash == -1) {
            // The hash is derived from the encoded bytes, so it agrees with equals, and the result
            // is cached in hash.
            hash = new String(encoded).hashCode();
        }
        return hash;
    }

    public String toString() {
        int[] value = getValue();
        StringBuffer sb = new StringBuffer();
        // Example: the arcs {1, 2, 840} print as "OBJECT IDENTIFIER {1 2 840}", while
        // toStringCompact gives "1.2.840".
        sb.append("OBJECT IDENTIFIER {");
        int len = value.length;
        for (int i=0; i<len; i++) {
            sb.append(value[i]);
            if (i < len-1)
               sb.append(" ");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns the components separated by dots.
     */
    public String toStringCompact() {
        StringBuffer sb = new StringBuffer();
        int len = value.length;
        for (int i=0; i<len; i++) {
            if (i > 0)
                sb.append(".");
            sb.append(value[i]);
        }
        return sb.toString();
    }

    public void input(InputStream is) throws IOException {
        initialize(inputValue(is));
    }

    public static int[] inputValue(InputStream is) throws IOException {
        return decodeValue(inputEncoded(is));
    }

    private static byte[] inputEncoded(InputStream is) throws IOException {
        ASN1Header h = new ASN1Header(is);
        h.checkTagClass(ASN1.UNIVERSAL);
        h.checkTag(6);
        h.checkEncodingMethod(ASN1.PRIMITIVE);
        return h.readBody(is);
    }

    private static int[] decodeValue(byte[] input) throws IOException
    {
        int[] value = new int[10];
        int places = 0;
        UnsyncByteArrayInputStream bais =
            new UnsyncByteArrayInputStream(input);
        // The first content byte packs the first two arcs as 40 * X + Y. Values below 80 mean X is
        // 0 or 1, so 42 gives 1.2. Values of 80 and above mean X is 2, so 136 gives 2.56.
        int b = Utils.inputByte(bais) & 0xFF;
        if (b < 80) {
            value[places++] = b / 40;
            value[places++] = b % 40;
        }
        else {
            value[places++] = 2;
            value[places++] = b - 80;
        }
        while (bais.available() > 0) {
            // array in value[] will double in size
            if (places >= value.length) {
                int[] v = new int[2 * value.length];
                System.arraycopy(value, 0, v, 0, value.length);
                value = v;
            }
            b = ASN1Utils.inputBase128(bais);
            value[places++] = b;
        }
        // return value array, minus extra end/padding
        if (places < value.length) {
            // Trims the unused tail so the array length equals the number of arcs decoded.
            int[] v = new int[places];
            System.arraycopy(value, 0, v, 0, places);
            value = v;
        }
        return value;
    }

    public void output(OutputStream os) throws IOException {
        this.header.output(os);
        outputBody(os, getValue());
    }

    public int length() {
        return header.totalLength();
    }

    private static byte[] encodeValue(int[] value)
    {
        // The buffer is sized by bodyLength, which must count the same bytes that toBytesBase128
        // returns for each arc, or the copies below run past its end.
        byte[] encoded = new byte[bodyLength(value)];
        // Uses the same packing that decodeValue reverses, so 1.2 gives 42. Arcs from index 2
        // onward follow in base 128 at increasing offsets.
        encoded[0] = (byte) (40 * value[0] + value[1]);
        int len = value.length;
        int addr = 1;
        for (int i=2; i<len; i++) {
            byte[] b = ASN1Utils.toBytesBase128(value[i]);
            System.arraycopy(b, 0, encoded, addr, b.length);
            addr += b.length;
        }
        return encoded;
    }

    public static void outputValue(OutputStream os, int[] value)
       throws IOException
    {
       outputValueWithTag(os, value, 6, ASN1.UNIVERSAL);
    }

    public static void outputValueWithTag(OutputStream os, int[] value, int tag)
       throws IOException
    {
        outputValueWithTag(os, value, tag, 128);
    }

    private static int bodyLength(int[] value) {
        // One byte covers the first two arcs, plus the base-128 length of each later arc.
        int len = 1;
        int iend = value.length;
        for (int i=2; i<iend; i++)
            len += ASN1Utils.lengthBase128(value[i]);
        return len;
    }

    private static void outputValueWithTag(OutputStream os, int[] value,
                                           int tag, int tagClass)
       throws IOException
    {
       // The identifier is written as the single byte tagClass + tag, so this covers tags below 31
       // with the constructed bit clear. The public overload passes 128, the context-specific
       // class.
       os.write(tagClass + tag);
       ASN1Utils.outputLengthBytes(os, bodyLength(value));
       outputBody(os, value);
    }

    private static void outputBody(OutputStream os, int[] value)
       throws IOException
    {
       // Writes the same bytes as encodeValue, but computes them from the arcs rather than reading
       // the cached encoding.
       os.write(40 * value[0] + value[1]);
       int iend = value.length;
       for (int i=2; i<iend; i++)
           ASN1Utils.outputBase128(value[i], os);
    }

    private ASN1Header header;
    private int[] value;
    private byte[] encoded;
    private int hash;
}
