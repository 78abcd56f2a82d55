/*
 * Tests PKCS#7 in two uses: a bundle of certificates and CRLs that encodes and parses back equal,
 * and detached RSA signed data. The signed data is parsed, given the signer certificate and the
 * document, and verified, and it must fail when one character of the document changes. Keys come
 * from `X509Test`'s static fields, filled in `setUp`.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvetro.crypto.RSAPrivateKey;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class PKCS7Test {

    @BeforeClass
    public static void setUp() {
        // Fills the shared key pairs that `issuer` and `issued` read.
        X509Test.keys();
    }

    /** A bundle of two certificates and a CRL, and detached RSA signed data. */
    @Test
    public void bundlesAndSigns() throws Exception {
        X509 ca = X509Test.issuer("CN=CA, O=Org, C=US", X509Test.caKeys, true, X509Attributes.KEY_CERT_SIGN);
        X509 user = X509Test.issued("CN=User, O=Org, C=US", ca, X509Test.caKeys, 2);
        CRL crl = new CRL(ca.getSubject(), X509Test.caKeys.getPrivate(), 7);
        crl.addCertificate(BigInteger.valueOf(3));
        Vector certs = new Vector();
        certs.addElement(ca);
        certs.addElement(user);
        Vector crls = new Vector();
        crls.addElement(crl);

        // The bundle is encoded, then parsed, before being compared with the input vectors.
        PKCS7 bundle = new PKCS7(new ByteArrayInputStream(new PKCS7(certs, crls).getEncoded()));
        assertEquals(certs, bundle.getCertificates());
        assertEquals(crls, bundle.getCRLs());
        // A certificate added after input is in the next encoding.
        bundle.addCertificate(user);
        // `user` is added a second time, so the next encoding holds three certificates, duplicates
        // included.
        assertEquals(3, new PKCS7(new ByteArrayInputStream(bundle.getEncoded())).getCertificates().size());

        byte[] doc = "signed document".getBytes("US-ASCII");
        // The signed structure does not carry the document, so the reader must supply it through
        // `setDocument` before `verify()`.
        PKCS7 signed = new PKCS7(user, (RSAPrivateKey) X509Test.userKeys.getPrivate(), doc);
        byte[] der = signed.getEncoded();
        PKCS7 read = new PKCS7(new ByteArrayInputStream(der));
        assertEquals(ca.getSubject(), read.getIssuer());
        // The issuer name and serial 2 identify the signer's certificate made by `issued` above.
        assertEquals(BigInteger.valueOf(2), read.getSerialNo());
        read.setSigner(user);
        read.setDocument(doc);
        assertTrue(read.verify());

        PKCS7 changed = new PKCS7(new ByteArrayInputStream(der));
        changed.setSigner(user);
        // Only the last letter's case differs, and that change alone must make verification fail.
        changed.setDocument("signed documenT".getBytes("US-ASCII"));
        assertFalse(changed.verify());
    }
}
