/*
 * Tests ASN1Utils and the ASN.1 classes as a group: parsing DER and BER into typed objects,
 * encoding values back as DER, copying raw header-and-body bytes, rejecting malformed input,
 * multi-byte OID arcs and long lengths. The DER, BER and TEXT fixtures describe the same values,
 * so one expected text checks both parses. The hex, in and assertFails helpers are package-visible
 * and are also used by the other ASN.1 tests.
 */
package com.ixvetro.ASN1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.junit.Test;

public class ASN1UtilsTest {

    /** SEQUENCE of INTEGER, OID, OCTET STRING, BIT STRING, BOOLEAN, NULL, two strings, two times,
     *  SET, explicit [0] and implicit constructed [2]. */
    static final String DER =
        "305502010506092a864886f70d01010104020102030204f00101ff0500130241420c02c3a9"
        + "170d3235303130323033303430355a180f32303530303130323033303430355a"
        + "3106020101020102a003020107a203020101";

    /** The same values in BER, with indefinite lengths on the SEQUENCE, the SET and [0]. */
    static final String BER =
        "308002010506092a864886f70d01010104020102030204f00101ff0500130241420c02c3a9"
        + "170d3235303130323033303430355a180f32303530303130323033303430355a"
        + "31800201010201020000a0800201070000a2030201010000";

    /**
     * The expected toString of both the DER and the BER parse, so equal results show that both
     * encodings decode to the same objects.
     */
    static final String TEXT = "SEQUENCE {INTEGER 5, OBJECT IDENTIFIER {1 2 840 113549 1 1 1}, "
        + "OCTET STRING 0102, BIT STRING f0 (4 unused bits), BOOLEAN true, NULL, "
        + "PrintableString \"AB\", UTF8String \"\u00e9\", UTCTime 250102030405Z, "
        + "GeneralizedTime 20500102030405Z, SET {INTEGER 1, INTEGER 2}, [0] {INTEGER 7}, "
        + "[2] {INTEGER 1}}";

    /**
     * Takes two hex digits per byte with no separators, so callers strip spaces first; an odd
     * trailing digit is dropped because the length is halved.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * One stream per input lets a test read several objects in a row and see where each read
     * stopped.
     */
    static InputStream in(String s) {
        return new UnsyncByteArrayInputStream(hex(s));
    }

    @Test
    public void parsesDerAndBerIntoTypedObjects() throws IOException {
        assertEquals(TEXT, ASN1Utils.inputASN1Object(hex(DER)).toString());
        // BER: same objects, stream left right after the end-of-contents, re-encoded as DER.
        InputStream is = in(BER + "0500");
        ASN1Object o = ASN1Utils.inputASN1Object(is);
        assertEquals(TEXT, o.toString());
        // The NULL appended after the BER shows that the parser stopped right after the outer
        // end-of-contents and consumed nothing beyond it.
        assertTrue(ASN1Utils.inputASN1Object(is) instanceof ASN1Null);
        // Re-encoding the BER parse gives exactly the DER bytes, so indefinite lengths come out as
        // definite ones.
        assertEquals(DER, Utils.toHexString(Utils.toBytes(o)));
        // Implicitly tagged primitives print their tag and contents.
        assertEquals("[1] 6162", ASN1Utils.inputASN1Object(hex("81026162")).toString());
    }

    @Test
    public void headerAndBodyReproducesTheEncoding() throws IOException {
        // Indefinite lengths, nested ones too, keep their end-of-contents; DER is left as it was.
        for (String s : new String[] {BER, DER}) {
            InputStream is = in(s + "0500");
            // headerAndBody returns the bytes as read, so BER stays BER instead of being
            // normalised.
            assertEquals(s, Utils.toHexString(new ASN1Header(is).headerAndBody(is)));
            assertTrue(ASN1Utils.inputASN1Object(is) instanceof ASN1Null);
        }
    }

    @Test
    public void encodesValuesAsDer() {
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(new ASN1Integer(5));
        seq.addElement(new ASN1ObjectID("1.2.840.113549.1.1.1"));
        seq.addElement(new ASN1OctetString(hex("0102")));
        ASN1BitString bits = new ASN1BitString(4);
        for (int i = 0; i < 4; i++)
            bits.setBit(i);
        seq.addElement(bits);
        seq.addElement(new ASN1Boolean(true));
        seq.addElement(new ASN1Null());
        seq.addElement(new ASN1String("AB", ASN1.PRINTABLESTRING));
        seq.addElement(new ASN1String("\u00e9", ASN1.UTF8STRING));
        seq.addElement(new ASN1Date(Date.from(java.time.Instant.parse("2025-01-02T03:04:05Z"))));
        seq.addElement(new ASN1Date(Date.from(java.time.Instant.parse("2050-01-02T03:04:05Z"))));
        ASN1Set set = new ASN1Set();
        set.addElement(new ASN1Integer(2));
        // The elements are added as 2 then 1, while the DER and TEXT hold 1 then 2, so the SET
        // encoding sorts its elements.
        set.addElement(new ASN1Integer(1));
        seq.addElement(set);
        seq.addElement(new ASN1GenericConstructed(new ASN1Integer(7), 0));
        seq.addElement(ASN1Utils.addImplicitTag(new ASN1Sequence(new ASN1Integer(1)), 2));
        byte[] der = Utils.toBytes(seq);
        assertEquals(DER, Utils.toHexString(der));
        // length() must match the bytes written, because Utils.toBytes sizes its fixed buffer from
        // it.
        assertEquals(der.length, seq.length());
        // An implicit tag on a primitive keeps it primitive.
        assertEquals("810109", Utils.toHexString(
            Utils.toBytes(ASN1Utils.addImplicitTag(new ASN1Integer(9), 1))));
    }

    interface Parse {
        void run(InputStream in) throws IOException;
    }

    /**
     * Passes only when the parse throws an IOException of the given type or a subclass; a parse
     * that succeeds fails the test, and unchecked exceptions propagate.
     */
    static void assertFails(Class<? extends IOException> type, String hex, Parse p) {
        try {
            p.run(in(hex));
            fail("parsed " + hex);
        } catch (IOException e) {
            assertTrue(hex + ": " + e, type.isInstance(e));
        }
    }

    @Test
    public void malformedInputFails() {
        // The first three cases accept any IOException, because truncated data may show up as an
        // end of stream or as a format error; the last three require ASN1FormatException.
        assertFails(IOException.class, "3005020105", ASN1Utils::inputASN1Object);       // past the end of data
        assertFails(IOException.class, "3003020501020304", ASN1Utils::inputASN1Object); // longer than its SEQUENCE
        assertFails(IOException.class, "3080020105", ASN1Utils::inputASN1Object);       // no end-of-contents
        assertFails(ASN1FormatException.class, "0100", ASN1Utils::inputASN1Object);     // empty BOOLEAN content
        assertFails(ASN1FormatException.class, "040105", ASN1Integer::inputValue);      // wrong tag
        assertFails(ASN1FormatException.class, "3100", ASN1Sequence::new);              // SET for SEQUENCE
    }

    @Test
    public void base128AndLongLengths() throws IOException {
        // OID arcs above 127 take several base-128 bytes (SHA-256 OID).
        assertEquals("0609608648016503040201",
            Utils.toHexString(Utils.toBytes(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 2, 1))));
        assertEquals("2.16.840.1.101.3.4.2.1",
            ((ASN1ObjectID) ASN1Utils.inputASN1Object(hex("0609608648016503040201"))).toStringCompact());
        // A 300-byte body gives the length bytes 82 01 2c.
        byte[] enc = Utils.toBytes(new ASN1OctetString(new byte[300]));
        // The first eight hex digits are the tag and the three length bytes.
        assertEquals("0482012c", Utils.toHexString(enc).substring(0, 8));
        // 304 is one tag byte plus three length bytes plus the 300-byte body.
        assertEquals(304, enc.length);
        assertEquals(300, ((ASN1OctetString) ASN1Utils.inputASN1Object(enc)).getValue().length);
    }
}
