/*
 * Tests that a CRL can be built with entry extensions and a CRL number, signed, encoded, parsed
 * back and checked, and that it then decides which issued certificates pass `verify()`. It also
 * tests that the URL constructors of `CRL` and `X509` close their stream when parsing fails. Key
 * pairs come from the static fields of `X509Test`, which `setUp` fills once before any test runs.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.cert.extension.CRLInvalidityDateExtension;
import com.ixvetro.cert.extension.CRLReasonExtension;

import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Instant;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class CRLTest {

    @BeforeClass
    public static void setUp() {
        // `X509Test`'s own `@BeforeClass` runs only for that class, so without this call `caKeys`
        // and `userKeys` would still be null when `issuer` and `issued` read them.
        X509Test.keys();
    }

    /** A signed CRL with reasons, invalidity date and CRL number; read back, checked, applied. */
    @Test
    public void makesReadsAndApplies() throws Exception {
        X509 ca = X509Test.issuer("CN=CA, O=Org, C=US", X509Test.caKeys, true,
                                  X509Attributes.KEY_CERT_SIGN | X509Attributes.CRL_SIGN);
        Date revoked = Date.from(Instant.parse("2020-01-02T03:04:05Z"));
        Date invalid = Date.from(Instant.parse("2019-12-31T00:00:00Z"));

        CRL crl = new CRL(ca.getSubject(), X509Test.caKeys.getPrivate(), 7);
        RevokedCertificate entry = new RevokedCertificate(BigInteger.valueOf(5), revoked);
        entry.addExtension(new CRLReasonExtension(CRLReason.KEY_COMPROMISE, false));
        entry.addExtension(new CRLInvalidityDateExtension(invalid, false));
        crl.addCertificate(entry);
        // This entry is made from a serial and a date only, with no extensions, so the CRL holds
        // two entries of different shapes.
        crl.addCertificate(BigInteger.valueOf(9), revoked);
        X509Attributes attrs = new X509Attributes();
        attrs.setCRLNumber(BigInteger.valueOf(42));
        crl.setAttributes(attrs);
        crl.sign();

        CRL back = new CRL(ca, new ByteArrayInputStream(crl.getEncoded()));
        assertEquals(crl, back);
        assertEquals(crl.hashCode(), back.hashCode());
        assertTrue(back.verify());
        assertTrue(back.isRevoked(BigInteger.valueOf(5)));
        assertTrue(back.isRevoked(BigInteger.valueOf(9)));
        // Serial 6 was never added, so the lookup must miss even though serials 5 and 9 on either
        // side are listed.
        assertFalse(back.isRevoked(BigInteger.valueOf(6)));
        assertEquals(revoked, back.revocationDate(BigInteger.valueOf(5)));
        RevokedCertificate read = back.getRevokedCertificate(BigInteger.valueOf(5));
        assertEquals(CRLReason.KEY_COMPROMISE.getValue(),
                     ((CRLReasonExtension) read.getExtension(PKIX.id_ce_cRLReason)).getReason().getValue());
        assertEquals(invalid,
                     ((CRLInvalidityDateExtension) read.getExtension(PKIX.id_ce_invalidityDate)).getInvalidityDate());
        // An extension added after encoding is in the next encoding.
        RevokedCertificate late = new RevokedCertificate(BigInteger.valueOf(7), revoked);
        // The length is computed before the extension exists. The size-1 check below passes only
        // if `addExtension` makes the next encoding include the new extension.
        late.length();
        late.addExtension(new CRLReasonExtension(CRLReason.KEY_COMPROMISE, false));
        assertEquals(1, new RevokedCertificate(new ByteArrayInputStream(Utils.toBytes(late))).getExtensions().size());
        // The CRL number goes in through `X509Attributes` and comes back out of the parsed
        // extension set when read with the `CR_LIST` kind.
        assertEquals(BigInteger.valueOf(42),
                     X509Attributes.fromExtensionSet(back.getExtensionSet(), X509Attributes.CR_LIST).getCRLNumber());

        CRL otherKey = new CRL(new ByteArrayInputStream(crl.getEncoded()));
        otherKey.setPublicKey(X509Test.userKeys.getPublic());
        // The user key did not make this signature, so the same bytes that verified under the CA
        // key must fail here.
        assertFalse(otherKey.verify());

        X509 revokedCert = X509Test.issued("CN=User, O=Org, C=US", ca, X509Test.caKeys, 5);
        revokedCert.setIssuerCertificate(ca);
        revokedCert.setIssuerCRL(back);
        // Serial 5 is on the CRL, so the CRL check fails and so does the full `verify()`. The
        // certificate with serial 6 below is not listed and passes.
        assertFalse(revokedCert.verifyCertCRL());
        assertFalse(revokedCert.verify());
        X509 goodCert = X509Test.issued("CN=User, O=Org, C=US", ca, X509Test.caKeys, 6);
        goodCert.setIssuerCertificate(ca);
        goodCert.setIssuerCRL(back);
        assertTrue(goodCert.verify());
    }

    interface Reader {
        void read(URL url) throws IOException;
    }

    /** The URL constructors close the stream, also when its contents do not parse. */
    @Test
    public void closesStreams() throws Exception {
        X509 ca = X509Test.issuer("CN=CA, O=Org, C=US", X509Test.caKeys, true, X509Attributes.CRL_SIGN);
        boolean[] closed = new boolean[1];
        // A `URLStreamHandler` passed with a null context lets the URL use a made-up protocol. The
        // bytes `0x30 0x05 0x30` announce a 5-byte SEQUENCE but supply only one content byte, so
        // each reader must throw.
        URL url = new URL(null, "test:truncated", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    public void connect() {
                    }

                    public InputStream getInputStream() {
                        // `close()` is overridden to record the call in a one-element array,
                        // because an anonymous class cannot assign a captured local variable.
                        return new ByteArrayInputStream(new byte[] {0x30, 0x05, 0x30}) {
                            public void close() {
                                closed[0] = true;
                            }
                        };
                    }
                };
            }
        });
        // The same failing URL is given to the two `CRL` URL constructors and the `X509` one in
        // turn.
        Reader[] readers = {u -> new CRL(u), u -> new CRL(ca, u), u -> new X509(u)};
        for (Reader reader : readers) {
            // The flag is reset for each reader, so a close made by an earlier reader cannot
            // satisfy a later check.
            closed[0] = false;
            try {
                reader.read(url);
                // `fail()` throws an `AssertionError`, which is not an `IOException`, so a reader
                // that does not throw makes the test fail.
                fail();
            } catch (IOException expected) {
            }
            assertTrue(closed[0]);
        }
    }
}
