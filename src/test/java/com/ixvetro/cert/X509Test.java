/*
 * Tests X.509 certificates end to end. Certificates made by openssl are parsed field by field and
 * re-encoded byte for byte. Certificates built from RSA keys, DSA keys, an SPKAC and a PKCS#10
 * request are signed and read back. Chain verification is checked against the issuer's signature,
 * CA flag, key usage and validity dates. The static key pairs and the `issuer`/`issued` helpers
 * are also used by the CRL and PKCS#7 tests, which must call `keys()` first.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.SubjectAltNameExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.KeyPairGenerator;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.time.Instant;
import java.util.Date;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test data: openssl.der from {@code openssl req -x509 -sha1 -newkey rsa:1024 -days 36500
 * -set_serial 4660} (subject C=US, O=Org, CN=Test; basicConstraints critical CA, keyUsage critical
 * digitalSignature+keyCertSign+cRLSign, subjectKeyIdentifier, subjectAltName email+DNS);
 * req.der from {@code openssl req -new -sha1 -newkey rsa:1024} (C=US, O=Org, OU=Unit,
 * CN=Requester, challengePassword secret123); v1.der from {@code openssl x509 -req -signkey
 * key.pem -sha1} without extensions (C=US, O=Org, CN=V1).
 */
public class X509Test {

    /**
     * Key pairs shared across test classes, filled only by `keys()`. They stay null until it runs.
     */
    static KeyPair caKeys, userKeys, dsaKeys;

    @BeforeClass
    public static void keys() {
        caKeys = rsaKeys();
        userKeys = rsaKeys();
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(512, null);
        dsaKeys = g.generateKeyPair();
    }

    static KeyPair rsaKeys() {
        // Each call makes a fresh 1024-bit RSA pair, so callers never share a key by accident.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024, null);
        return g.generateKeyPair();
    }

    static byte[] resource(String name) throws IOException {
        // Fixtures are read from the `/cert/` classpath folder. A missing one gives a null stream
        // and a `NullPointerException`.
        try (InputStream in = X509Test.class.getResourceAsStream("/cert/" + name)) {
            return in.readAllBytes();
        }
    }

    /** A self-signed certificate with the given basic constraints and critical key usage. */
    static X509 issuer(String dn, KeyPair keys, boolean ca, int keyUsage) throws Exception {
        // Subject and issuer are the same name and the certificate's own private key signs it, so
        // it can act as its own issuer in `verify()`.
        X500Name name = new X500Name(dn);
        X509 cert = new X509(name, keys.getPublic(), name, keys.getPrivate(), BigInteger.ONE, 30);
        X509Attributes attrs = new X509Attributes();
        attrs.setCA(ca, true);
        attrs.setKeyUsage(keyUsage, true);
        cert.setAttributes(attrs);
        cert.sign();
        return cert;
    }

    /**
     * The subject key is always `userKeys`'s public key, whichever issuer is passed. Only the
     * issuer's name and private key vary.
     */
    static X509 issued(String dn, X509 issuer, KeyPair issuerKeys, long serial) throws Exception {
        return new X509(new X500Name(dn), userKeys.getPublic(), issuer.getSubject(),
                        issuerKeys.getPrivate(), BigInteger.valueOf(serial), 30);
    }

    /** A certificate made by openssl is read field by field and verifies against itself. */
    @Test
    public void readsForeignCertificate() throws Exception {
        byte[] der = resource("openssl.der");
        X509 cert = new X509(der);
        assertEquals("CN=Test, O=Org, C=US", cert.getSubject().toString());
        assertEquals(cert.getSubject(), cert.getIssuer());
        assertEquals(BigInteger.valueOf(4660), cert.getSerialNo());
        assertEquals(Date.from(Instant.parse("2026-12-12T15:29:03Z")), cert.getNotBeforeDate());
        assertEquals(Date.from(Instant.parse("2126-11-18T15:29:03Z")), cert.getNotAfterDate());
        assertEquals(AlgID.sha_1WithRSAEncryption.getOID(), cert.getSigAlgOID());
        RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
        assertEquals(new BigInteger("947FC9D87686FB683A862145E21304851C171E5A13F5B9BC13600151C5956ECE"
            + "A87AB12E394D168158EA7AF08283099E73F7A9F22CACE0AB20900C9AC98798F8260D4D466B7418C623814520"
            + "714C965A0A6582E2581136B1D2FEB949CE786CB69C04D90F2F129BF94352997563207E59D49A5FA010C7B119"
            + "ECC7B4C3F1A52149", 16), key.getModulus());
        assertEquals(BigInteger.valueOf(65537), key.getExponent());

        BasicConstraintsExtension bc = (BasicConstraintsExtension) cert.getExtension(PKIX.id_ce_basicConstraints);
        assertTrue(bc.getCA());
        assertTrue(bc.getCritical());
        KeyUsageExtension ku = (KeyUsageExtension) cert.getExtension(PKIX.id_ce_keyUsage);
        // KeyUsage bits 0, 5 and 6 are digitalSignature, keyCertSign and cRLSign, the usages the
        // fixture was made with. Bit 2, keyEncipherment, must be absent.
        assertTrue(ku.hasUsageFlag(0) && ku.hasUsageFlag(5) && ku.hasUsageFlag(6));
        assertFalse(ku.hasUsageFlag(2));
        SubjectKeyIDExtension skid = (SubjectKeyIDExtension) cert.getExtension(PKIX.id_ce_subjectKeyIdentifier);
        assertEquals("b08bb2c1fe0eeba423a5befbf6465d87eadd3dc7", Utils.toHexString(skid.getSubjectKeyID()));
        Enumeration san = ((SubjectAltNameExtension) cert.getExtension(PKIX.id_ce_subjectAltName)).subjectAltName();
        assertEquals(new GeneralName(GeneralName.Type.RFC822_NAME, "test@example.com"), san.nextElement());
        assertEquals(new GeneralName(GeneralName.Type.DNS_NAME, "www.example.com"), san.nextElement());
        X509Attributes attrs = cert.getAttributes();
        assertEquals(X509Attributes.DIGITAL_SIGNATURE | X509Attributes.KEY_CERT_SIGN | X509Attributes.CRL_SIGN,
                     attrs.getKeyUsage());

        // Parsing keeps the encoding exact, so re-encoding returns the openssl bytes unchanged.
        assertArrayEquals(der, cert.getEncoded());
        cert.setIssuerCertificate(cert);
        assertTrue(cert.verify());

        // A version 1 certificate has no extensions, so no attributes either.
        X509 v1 = new X509(resource("v1.der"));
        // With no extension block, the attributes still exist but report no key usage.
        assertFalse(v1.getAttributes().isKeyUsageDefined());
        v1.setIssuerCertificate(v1);
        assertTrue(v1.verify());
    }

    /** Certificates made from RSA and DSA keys, an SPKAC and a PKCS#10 request, read back equal. */
    @Test
    public void makesCertificates() throws Exception {
        X509 ca = issuer("CN=CA, O=Org, C=US", caKeys, true, X509Attributes.KEY_CERT_SIGN | X509Attributes.CRL_SIGN);
        X509Attributes attrs = new X509Attributes();
        attrs.setCA(false, true);
        attrs.setKeyUsage(X509Attributes.DIGITAL_SIGNATURE | X509Attributes.KEY_ENCIPHERMENT, true);
        // The same attributes, including the authority key ID taken from `ca`, are applied to all
        // four certificates in the loop below.
        attrs.setSubjectKeyIdentifier(new byte[] {1, 2, 3, 4});
        attrs.setAuthorityKeyIdentifier(ca);
        attrs.setNetscapeCertType(X509Attributes.NETSCAPE_SSL_CLIENT | X509Attributes.NETSCAPE_EMAIL);

        X500Name dsaName = new X500Name("CN=DSA, O=Org, C=US");
        CertificateRequest request = new CertificateRequest(new ByteArrayInputStream(resource("req.der")));
        assertEquals("CN=Requester, OU=Unit, O=Org, C=US", request.getSubject().toString());
        ASN1String challenge = (ASN1String) request.getAttributes()
            .getAttributeValues(new ASN1ObjectID("1.2.840.113549.1.9.7")).elementAt(0);
        assertEquals("secret123", challenge.getValue());
        // The SPKAC is itself round-tripped through Base64 before a certificate is built from it.
        SPKAC spkac = new SPKAC("c", new SPKAC("c", userKeys).toBase64());

        X509[] certs = {
            issued("CN=RSA, O=Org, C=US", ca, caKeys, 2),
            new X509(dsaName, dsaKeys.getPublic(), dsaName, dsaKeys.getPrivate(), BigInteger.valueOf(3), 30),
            new X509(new X500Name("CN=SPKAC, O=Org, C=US"), spkac, ca, caKeys.getPrivate(), BigInteger.valueOf(4), 30),
            new X509(request, ca, caKeys.getPrivate(), BigInteger.valueOf(5), 30),
        };
        for (int i = 0; i < certs.length; ++i) {
            X509 cert = certs[i];
            // Attributes are set before `sign()`, so the signature covers the extensions that the
            // parsed copy is compared on.
            cert.setAttributes(attrs);
            cert.sign();
            X509 back = new X509(cert.getEncoded());
            assertEquals(cert, back);
            assertEquals(cert.getSubject(), back.getSubject());
            assertArrayEquals(Utils.toBytes(cert.getPublicKey()), Utils.toBytes(back.getPublicKey()));
            assertEquals(attrs.toString(), back.getAttributes().toString());
            // Certificate 1 is the self-signed DSA one and is its own issuer. The other three are
            // signed with `caKeys` under `ca`'s name.
            back.setIssuerCertificate(i == 1 ? certs[1] : ca);
            assertTrue("certificate " + i, back.verifyCertSignature());
        }
        // The request's subject carries over into the issued certificate.
        assertEquals(request.getSubject(), certs[3].getSubject());
    }

    /** A chain verifies; a changed, non-CA-issued, keyCertSign-less or expired one does not. */
    @Test
    public void verifiesAgainstIssuer() throws Exception {
        X509 ca = issuer("CN=CA, O=Org, C=US", caKeys, true, X509Attributes.KEY_CERT_SIGN);
        X509 cert = issued("CN=User, O=Org, C=US", ca, caKeys, 2);
        cert.setIssuerCertificate(ca);
        assertTrue(cert.verify());

        byte[] der = cert.getEncoded();
        // "User" appears only in the subject, so one byte of the signed data changes and the
        // signature check must fail.
        int at = new String(der, "ISO-8859-1").indexOf("User");
        der[at] = 'X';
        X509 changed = new X509(der);
        changed.setIssuerCertificate(ca);
        assertFalse(changed.verify());

        // This issuer has keyCertSign but is not a CA, so certificates it signs must not verify.
        X509 notCA = issuer("CN=Leaf, O=Org, C=US", caKeys, false, X509Attributes.KEY_CERT_SIGN);
        X509 byLeaf = issued("CN=User, O=Org, C=US", notCA, caKeys, 3);
        byLeaf.setIssuerCertificate(notCA);
        assertFalse(byLeaf.verify());

        // This issuer is a CA but lacks keyCertSign, which must also block verification.
        X509 noCertSign = issuer("CN=Signer, O=Org, C=US", caKeys, true, X509Attributes.DIGITAL_SIGNATURE);
        X509 bySigner = issued("CN=User, O=Org, C=US", noCertSign, caKeys, 4);
        bySigner.setIssuerCertificate(noCertSign);
        assertFalse(bySigner.verify());
        // A non-critical key usage without keyCertSign bars signing as well.
        X509Attributes nonCritical = new X509Attributes();
        nonCritical.setKeyUsage(X509Attributes.DIGITAL_SIGNATURE, false);
        // The extensions of the issuer object that `bySigner` already holds are replaced, so the
        // next `verify()` sees the non-critical key usage.
        noCertSign.setExtensions(X509Attributes.toExtensionSet(nonCritical));
        assertFalse(bySigner.verify());

        X509 expired = new X509(new X500Name("CN=Old, O=Org, C=US"), userKeys.getPublic(), ca.getSubject(),
                                caKeys.getPrivate(), BigInteger.valueOf(5),
                                Utils.daysFromNow(-30), Utils.daysFromNow(-1));
        expired.setIssuerCertificate(ca);
        // The signature itself is sound, so the failure of `verify()` below comes from the
        // validity period that ended yesterday.
        assertTrue(expired.verifyCertSignature());
        assertFalse(expired.verify());
    }

    /** A request whose self-signature fails is refused. */
    @Test
    public void refusesChangedRequest() throws Exception {
        byte[] der = resource("req.der");
        // Changing the first byte of "Requester" breaks the request's self-signature, so the
        // parsing constructor must throw `IOException`.
        der[new String(der, "ISO-8859-1").indexOf("Requester")] = 'X';
        try {
            new CertificateRequest(new ByteArrayInputStream(der));
            fail();
        } catch (IOException expected) {
        }
    }
}
