/*
 * Tests the X.509 extension classes by encoding each one, comparing its DER value with fixed bytes
 * where given, and reading it back through X509Extension.inputInstance to check the getters. The
 * reread and parse helpers share one path: Utils.toBytes writes the full extension and
 * inputInstance picks the subclass from its OID. decodingRules feeds hand-made values under chosen
 * OIDs to check malformed and edge-case input. mutatorsKeepParsedContents checks that a mutator
 * called on a freshly parsed extension adds to the decoded contents instead of replacing them.
 */
package com.ixvetro.cert.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.AuthorityInfoAccess;
import com.ixvetro.cert.CRLDistPoint;
import com.ixvetro.cert.CRLDistPointName;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.GeneralNames;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509PolicyInformation;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import org.junit.Test;

public class ExtensionsTest {

    /**
     * HexFormat.parseHex accepts upper- and lower-case digits, so the expected values below can
     * mix both; an odd-length string throws IllegalArgumentException.
     */
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /** Encodes ext as a certificate holds it and reads it back the way certificates do. */
    private static X509Extension reread(X509Extension ext) throws IOException {
        // assertSame on the classes proves inputInstance dispatched on the OID to the same
        // subclass rather than returning a generic X509Extension.
        X509Extension back = X509Extension.inputInstance(new ByteArrayInputStream(Utils.toBytes(ext)));
        assertSame(ext.getClass(), back.getClass());
        assertEquals(ext.getCritical(), back.getCritical());
        assertArrayEquals(ext.getValue(), back.getValue());
        return back;
    }

    /** Reads raw extension bytes under the given OID through inputInstance. */
    private static X509Extension parse(ASN1ObjectID oid, String valueHex) throws IOException {
        // The value is wrapped uncritically as a plain X509Extension, so any bytes, even ones the
        // subclass would refuse, get written and handed to inputInstance.
        X509Extension raw = new X509Extension(oid, false, hex(valueHex));
        return X509Extension.inputInstance(new ByteArrayInputStream(Utils.toBytes(raw)));
    }

    /**
     * A raw Vector matches the collection type these extension APIs take and return, and Vector
     * equality compares elements in order.
     */
    private static Vector vector(Object... elements) {
        Vector v = new Vector();
        Collections.addAll(v, elements);
        return v;
    }

    private static void assertFlags(boolean[] expected, KeyUsageExtension ku) {
        // Only indices below expected.length are checked, so passing nine entries covers flags 0
        // through 8.
        for (int i = 0; i < expected.length; i++)
            assertEquals("flag " + i, expected[i], ku.hasUsageFlag(i));
    }

    /** Each of the 14 extensions encodes its value and decodes it back. */
    @Test
    public void extensionsEncodeAndDecode() throws Exception {
        KeyUsageExtension ku = new KeyUsageExtension(true);
        assertArrayEquals(hex("030100"), ku.getValue());
        ku.setUsageFlag(5);
        ku.setUsageFlag(6);
        // Flags 5 and 6 are bits 0x04 and 0x02 of the first byte, giving 0x06; the trailing bit 7
        // is clear, so the unused-bits count is 1.
        assertArrayEquals(hex("03020106"), ku.getValue());
        assertFlags(new boolean[] {false, false, false, false, false, true, true, false, false},
                    (KeyUsageExtension) reread(ku));
        KeyUsageExtension decipherOnly = new KeyUsageExtension(false);
        decipherOnly.setUsageFlag(8);
        // Flag 8 needs a second byte, 0x80, with the first byte zero; its seven clear bits after
        // it are counted as unused.
        assertArrayEquals(hex("0303070080"), decipherOnly.getValue());
        assertFlags(new boolean[] {false, false, false, false, false, false, false, false, true},
                    (KeyUsageExtension) reread(decipherOnly));

        NetscapeCertTypeExtension nct = new NetscapeCertTypeExtension(false);
        nct.setUsageFlag(0);
        nct.setUsageFlag(1);
        // Flags 0 and 1 are the top two bits, 0xC0, leaving six unused bits.
        assertArrayEquals(hex("030206C0"), nct.getValue());
        NetscapeCertTypeExtension nctBack = (NetscapeCertTypeExtension) reread(nct);
        assertTrue(nctBack.hasUsageFlag(0) && nctBack.hasUsageFlag(1));
        assertFalse(nctBack.hasUsageFlag(2) || nctBack.hasUsageFlag(7));

        BasicConstraintsExtension endEntity = new BasicConstraintsExtension(false, true);
        // With cA false, which is the DER default, the sequence is written empty.
        assertArrayEquals(hex("3000"), endEntity.getValue());
        assertFalse(((BasicConstraintsExtension) reread(endEntity)).getCA());
        BasicConstraintsExtension ca = new BasicConstraintsExtension(true, true);
        assertArrayEquals(hex("30030101FF"), ca.getValue());
        assertTrue(((BasicConstraintsExtension) reread(ca)).getCA());

        byte[] keyID = hex("0102030405060708090a0b0c0d0e0f1011121314");
        AuthorityKeyIDExtension akidKey = (AuthorityKeyIDExtension) reread(new AuthorityKeyIDExtension(keyID, false));
        assertArrayEquals(keyID, akidKey.getAuthorityKeyID());
        assertNull(akidKey.authorityCertIssuer());
        assertNull(akidKey.getAuthorityCertSerialNo());
        // Name "CN=Test" as DER
        X500Name issuer = new X500Name(new ByteArrayInputStream(hex("300F310D300B0603550403130454657374")));
        AuthorityKeyIDExtension akidIsn = (AuthorityKeyIDExtension)
            reread(new AuthorityKeyIDExtension(new GeneralName(issuer), BigInteger.valueOf(4711), false));
        assertNull(akidIsn.getAuthorityKeyID());
        // The issuer was passed wrapped in a GeneralName, but the enumeration yields the X500Name
        // itself, which is what is compared here.
        Enumeration issuers = akidIsn.authorityCertIssuer();
        assertEquals(issuer, issuers.nextElement());
        assertFalse(issuers.hasMoreElements());
        assertEquals(BigInteger.valueOf(4711), akidIsn.getAuthorityCertSerialNo());

        assertArrayEquals(keyID, ((SubjectKeyIDExtension) reread(new SubjectKeyIDExtension(keyID, false))).getSubjectKeyID());

        // This value is far above Long.MAX_VALUE (about 9.2e18), so the encoding must carry a
        // multi-byte INTEGER beyond 64 bits.
        BigInteger crlNumber = new BigInteger("123456789012345678901234567890");
        assertEquals(crlNumber, ((CRLNumberExtension) reread(new CRLNumberExtension(crlNumber, false))).getCRLNumber());

        GeneralName dns = new GeneralName(GeneralName.Type.DNS_NAME, "www.example.com");
        GeneralName uri = new GeneralName(GeneralName.Type.URI, "http://crl.example.com/ca.crl");
        SubjectAltNameExtension san = (SubjectAltNameExtension) reread(new SubjectAltNameExtension(vector(dns, uri), false));
        // Collections.list turns the Enumeration into a List, and List equality lets it be
        // compared with the Vector element by element, in order.
        assertEquals(vector(dns, uri), Collections.list(san.subjectAltName()));

        PolicyConstraintsExtension pc = new PolicyConstraintsExtension(0, 2, true);
        // A zero requireExplicitPolicy is a real value and must be written, which these expected
        // bytes check alongside the 2.
        assertArrayEquals(hex("3006800100810102"), pc.getValue());
        PolicyConstraintsExtension pcBack = (PolicyConstraintsExtension) reread(pc);
        assertEquals(0, pcBack.getRequireExplicitPolicy());
        assertEquals(2, pcBack.getInhibitPolicyMapping());
        // A -1 requireExplicitPolicy must come back as -1 while inhibitPolicyMapping still reads
        // 1.
        PolicyConstraintsExtension pcInhibit = (PolicyConstraintsExtension) reread(new PolicyConstraintsExtension(-1, 1, true));
        assertEquals(-1, pcInhibit.getRequireExplicitPolicy());
        assertEquals(1, pcInhibit.getInhibitPolicyMapping());

        GeneralName domain = new GeneralName(GeneralName.Type.DNS_NAME, ".example.com");
        NameConstraintsExtension nc = new NameConstraintsExtension(vector(domain), null, true);
        assertArrayEquals(hex("3012A010300E820C2E6578616D706C652E636F6D"), nc.getValue());
        NameConstraintsExtension ncBack = (NameConstraintsExtension) reread(nc);
        assertEquals(vector(domain), ncBack.getPermittedSubtrees());
        // The side passed as null to the constructor reads back as null, not as an empty Vector.
        assertNull(ncBack.getExcludedSubtrees());
        NameConstraintsExtension ncExcluded = (NameConstraintsExtension) reread(new NameConstraintsExtension(null, vector(dns, domain), true));
        assertNull(ncExcluded.getPermittedSubtrees());
        assertEquals(vector(dns, domain), ncExcluded.getExcludedSubtrees());

        Date date = new Date(1700000000000L);  // 2023-11-14 22:13:20 UTC
        CRLInvalidityDateExtension invalidity = new CRLInvalidityDateExtension(date, false);
        assertArrayEquals(hex("180F32303233313131343232313332305A"), invalidity.getValue());
        assertEquals(date, ((CRLInvalidityDateExtension) reread(invalidity)).getInvalidityDate());

        ASN1ObjectID callIssuer = new ASN1ObjectID("1.2.840.10040.2.2");
        assertEquals(callIssuer, ((CRLHoldInstructionExtension) reread(new CRLHoldInstructionExtension(callIssuer, false))).getHoldInstruction());

        CRLDistPointExtension cdp = (CRLDistPointExtension)
            reread(new CRLDistPointExtension(vector(new CRLDistPoint(new CRLDistPointName(uri))), false));
        assertEquals(1, cdp.getDistPoints().size());
        // getFullName must return the names the CRLDistPointName was built from, here just the one
        // URI.
        assertEquals(vector(uri), ((CRLDistPoint) cdp.getDistPoints().elementAt(0)).getDistPointName().getFullName());

        CRLCertificateIssuerExtension certIssuer = (CRLCertificateIssuerExtension)
            reread(new CRLCertificateIssuerExtension(new GeneralNames(issuer, "ca@example.com"), true));
        assertEquals(new GeneralName(issuer), certIssuer.getCertificateIssuer().generalNameAt(0));
        // The RFC 822 name given as a plain String comes back among the RFC 822 names as that same
        // String.
        assertEquals(vector("ca@example.com"), certIssuer.getCertificateIssuer().getRFC822Names());

        ASN1ObjectID ocsp = new ASN1ObjectID("1.3.6.1.5.5.7.48.1");
        GeneralName responder = new GeneralName(GeneralName.Type.URI, "http://ocsp.example.com");
        AuthorityInfoAccess aia = new AuthorityInfoAccess();
        aia.addAccessDescription(ocsp, responder);
        AuthorityInfoAccessExtension aiaBack = (AuthorityInfoAccessExtension) reread(new AuthorityInfoAccessExtension(aia, false));
        // Access descriptions are looked up by method OID, and only the one location added under
        // it is returned.
        assertEquals(vector(responder), aiaBack.getAuthorityInfoAccess().getAccessDescriptions(ocsp));
    }

    /** Decoding rules: empty SIZE (1..MAX) sequences are rejected, flags past the bit string read
     * false, trailing clear bits are dropped on re-encoding, and an optional path length is read past. */
    @Test
    public void decodingRules() throws Exception {
        // Each pair is an OID and a value whose sequence is empty where at least one element is
        // required.
        String[][] empty = {
            {"2.5.29.17", "3000"},    // subjectAltName
            {"2.5.29.31", "3000"},    // cRLDistributionPoints
            {"2.5.29.36", "3000"},    // policyConstraints with neither field
            {"2.5.29.30", "3002A000"},  // nameConstraints with no permitted subtree
        };
        for (String[] c : empty) {
            // parse sits outside the try, so inputInstance itself must not throw; the value is
            // only checked when toString first makes the extension decode it.
            X509Extension ext = parse(new ASN1ObjectID(c[0]), c[1]);
            try {
                ext.toString();
                fail(c[0] + " accepted " + c[1]);
            } catch (IllegalStateException e) {
                // expected
            }
        }

        // One unused bit count of 7 over 0x80 leaves only flag 0 set.
        KeyUsageExtension ku = (KeyUsageExtension) parse(PKIX.id_ce_keyUsage, "03020780");
        assertTrue(ku.hasUsageFlag(0));
        assertFalse(ku.hasUsageFlag(1));
        assertFalse(ku.hasUsageFlag(8));
        // Flags 8 and 40 lie past the one-byte string and must read false instead of throwing.
        assertFalse(ku.hasUsageFlag(40));
        // digitalSignature with 7 clear bits after it: setting a flag keeps it and re-encodes as DER
        KeyUsageExtension padded = (KeyUsageExtension) parse(PKIX.id_ce_keyUsage, "03020080");
        padded.setUsageFlag(2);
        // After flag 2 is set the byte is 0x80 | 0x20 = 0xA0; its five trailing clear bits become
        // the unused count, so the padding from the input is not kept.
        assertArrayEquals(hex("030205A0"), padded.getValue());

        // cA TRUE with pathLenConstraint 0
        assertTrue(((BasicConstraintsExtension) parse(PKIX.id_ce_basicConstraints, "30060101FF020100")).getCA());
    }

    /** A mutator called on a parsed extension before any getter keeps the encoded contents. */
    @Test
    public void mutatorsKeepParsedContents() throws Exception {
        // p1 and p2 serve both as policy identifiers and as key purposes; the test only needs them
        // to be distinct.
        ASN1ObjectID p1 = new ASN1ObjectID("2.5.29.32.0"), p2 = new ASN1ObjectID("1.3.6.1.5.5.7.3.1");
        X509PolicyInformation i1 = new X509PolicyInformation(p1), i2 = new X509PolicyInformation(p2);
        CertificatePoliciesExtension cp = (CertificatePoliciesExtension) reread(new CertificatePoliciesExtension(i1));
        cp.addCertificatePolicy(i2);
        // The expected value is built from both entries, so the mutator must first decode what
        // reread returned instead of starting from an empty list.
        assertArrayEquals(new CertificatePoliciesExtension(vector(i1, i2)).getValue(), cp.getValue());

        ExtKeyUsageExtension eku = (ExtKeyUsageExtension) reread(new ExtKeyUsageExtension(p1));
        eku.addKeyPurpose(p2);
        assertArrayEquals(new ExtKeyUsageExtension(vector(p1, p2), false).getValue(), eku.getValue());

        GeneralName dns = new GeneralName(GeneralName.Type.DNS_NAME, "www.example.com");
        GeneralName uri = new GeneralName(GeneralName.Type.URI, "http://crl.example.com/ca.crl");
        IssuerAltNameExtension ian = (IssuerAltNameExtension) reread(new IssuerAltNameExtension(dns));
        ian.addIssuerAltName(uri);
        assertArrayEquals(new IssuerAltNameExtension(vector(dns, uri)).getValue(), ian.getValue());

        // The original is never changed inside the loop, so every pass rereads the same encoding
        // with the URI and KEY_COMPROMISE set.
        IssuingDistPointExtension idp = new IssuingDistPointExtension(true);
        idp.setDistPointName(new CRLDistPointName(uri));
        idp.setReasonFlag(CRLReason.KEY_COMPROMISE);
        // The explicit type witness on List.of lets the lambdas be typed as Consumer of
        // IssuingDistPointExtension.
        for (Consumer<IssuingDistPointExtension> change : List.<Consumer<IssuingDistPointExtension>>of(
                 e -> e.setIsIndirectCRL(true), e -> e.setReasonFlag(CRLReason.SUPERSEDED),
                 e -> e.clearReasonFlag(CRLReason.SUPERSEDED))) {
            // A fresh parse each pass makes sure the mutator is the first call on the parsed
            // object, before any getter has decoded it.
            IssuingDistPointExtension back = (IssuingDistPointExtension) reread(idp);
            change.accept(back);
            assertEquals(vector(uri), back.getDistPointName().getFullName());
            // Whichever field the mutator touched, including clearing a flag that was never set,
            // the name and the other reason flag must still be read from the parsed contents.
            assertTrue(back.hasReasonFlag(CRLReason.KEY_COMPROMISE));
        }
    }
}
