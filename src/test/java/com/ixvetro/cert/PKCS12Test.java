/*
 * Tests PKCS#12 files: one built from a certificate and a PKCS#8-wrapped key in two safes, written
 * out and read back with the password, plus a file made by openssl. It checks that safe modes, bag
 * contents, friendly names and local key IDs come back, and that an unchanged parsed file
 * re-encodes byte for byte. It also checks that a wrong password is refused and that `inputBag`
 * rejects some bag types. Fixtures are read from the `/pkcs12/` classpath folder.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HexFormat;

import org.junit.Test;

public class PKCS12Test {

    /**
     * `getResourceAsStream` returns null for a missing resource, so a missing fixture shows up as
     * a `NullPointerException` here.
     */
    private static byte[] resource(String name) throws IOException {
        try (InputStream in = PKCS12Test.class.getResourceAsStream("/pkcs12/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Re-encodes a key as a PrivateKeyInfo structure, so a key read from a file can be compared
     * byte for byte with `key.der`.
     */
    private static byte[] keyInfo(PrivateKey key) {
        return Utils.toBytes(CryptoUtils.privateKeyInfo(key));
    }

    /** A certificate in an RC2-40 encrypted safe (PKCS5 mode 6) and its shrouded key, written and read back. */
    @Test
    public void exportAndReadBack() throws Exception {
        byte[] certDer = resource("cert.der");
        byte[] keyDer = resource("key.der");
        PrivateKey key = CryptoUtils.inputPrivateKey(new ByteArrayInputStream(keyDer));
        byte[] id = HexFormat.of().parseHex("0102030405060708");

        PKCS12 p12 = new PKCS12();
        // This safe is made with mode 6 and must report mode 6 after reading. The safe made below
        // without a mode reads back as mode -2.
        PKCS12Safe certSafe = new PKCS12Safe(p12, 6);
        PKCS12CertBag certBag = new PKCS12CertBag(certSafe, new X509(certDer));
        certBag.friendlyName = "my key";
        // The certificate bag and the key bag get the same friendly name and key ID. This pairing
        // is what the reads below check on both bags.
        certBag.localKeyID = id;
        certSafe.addBag(certBag);
        PKCS12Safe keySafe = new PKCS12Safe(p12);
        // The PKCS#8 wrapper is made with mode 3, which `getPKCS8().getMode()` must return after
        // the round trip.
        PKCS12ShroudedKeyBag keyBag = new PKCS12ShroudedKeyBag(keySafe, new PrivateKeyPKCS8(key, 3));
        keyBag.friendlyName = "my key";
        keyBag.localKeyID = id;
        keySafe.addBag(keyBag);
        p12.addSafe(certSafe);
        p12.addSafe(keySafe);
        p12.setPassword("s3cret");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.output(out);
        // The length reported before writing must match the bytes actually written.
        assertEquals(p12.length(), out.size());

        PKCS12 in = new PKCS12("s3cret", new ByteArrayInputStream(out.toByteArray()));
        PKCS12Safe s0 = (PKCS12Safe) in.getSafes().elementAt(0);
        PKCS12Safe s1 = (PKCS12Safe) in.getSafes().elementAt(1);
        assertEquals(6, s0.getMode());
        assertEquals(-2, s1.getMode());
        PKCS12CertBag cb = (PKCS12CertBag) s0.getBags().elementAt(0);
        PKCS12ShroudedKeyBag kb = (PKCS12ShroudedKeyBag) s1.getBags().elementAt(0);
        assertArrayEquals(certDer, Utils.toBytes(cb.getCert()));
        assertArrayEquals(keyDer, keyInfo(kb.getPrivateKey()));
        assertEquals(3, kb.getPKCS8().getMode());
        assertEquals("my key", cb.friendlyName);
        assertArrayEquals(id, cb.localKeyID);
        assertEquals("my key", kb.friendlyName);
        assertArrayEquals(id, kb.localKeyID);
    }

    /**
     * A file from openssl pkcs12 -export -legacy -macalg sha1 (RC2-40 certificate safe,
     * 3DES shrouded key, SHA-1 MAC) yields the key and certificate it was made from.
     */
    @Test
    public void importOpenSSLLegacy() throws Exception {
        byte[] file = resource("openssl-legacy.p12");
        PKCS12 p12 = new PKCS12("secret", new ByteArrayInputStream(file));
        PKCS12Safe s0 = (PKCS12Safe) p12.getSafes().elementAt(0);
        PKCS12Safe s1 = (PKCS12Safe) p12.getSafes().elementAt(1);
        PKCS12CertBag cb = (PKCS12CertBag) s0.getBags().elementAt(0);
        PKCS12ShroudedKeyBag kb = (PKCS12ShroudedKeyBag) s1.getBags().elementAt(0);
        assertArrayEquals(resource("cert.der"), Utils.toBytes(cb.getCert()));
        assertArrayEquals(resource("key.der"), keyInfo(kb.getPrivateKey()));
        assertEquals("test key", kb.friendlyName);
        // In the openssl file the certificate and the key share one local key ID, which is how the
        // two bags are paired.
        assertArrayEquals(cb.localKeyID, kb.localKeyID);
        // Unchanged after input, it is written back as read.
        assertArrayEquals(file, Utils.toBytes(p12));
    }

    /** A wrong password fails the MAC check. */
    @Test
    public void wrongPasswordFailsMac() throws Exception {
        try {
            // This password differs from the right one only in the case of its first letter, and
            // the MAC check must still reject it.
            new PKCS12("Secret", new ByteArrayInputStream(resource("openssl-legacy.p12")));
            fail("wrong password accepted");
        } catch (InvalidInputException e) {
            // expected
        }
    }

    /** inputBag rejects the crlBag (10.1.4) and unknown bag types; no attributes, no attribute set. */
    @Test
    public void inputBagRules() throws Exception {
        // A bag made with a null safe is serialized and reparsed as a plain sequence. Its two
        // elements are the bag type and the value, with no trailing attribute set.
        ASN1Sequence plain = new ASN1Sequence(Utils.toStream(
            new PKCS12CertBag(null, new X509(resource("cert.der")))));
        assertEquals(2, plain.size());
        // With no attribute set present, parsing leaves `friendlyName` null instead of failing.
        assertNull(PKCS12Bag.inputBag(null, plain).friendlyName);
        String[] bags = {
            // bagValue [0] {SEQUENCE {1.2.3, [0] NULL}}, a body some bag classes would accept
            "3019060b2a864886f70d010c0a0104a00a300806022a03a0020500",  // crlBag
            "3019060b2a864886f70d010c0a0107a00a300806022a03a0020500",  // unknown 10.1.7
        };
        for (String hex : bags) {
            try {
                PKCS12Bag.inputBag(null, new ASN1Sequence(
                    new ByteArrayInputStream(HexFormat.of().parseHex(hex))));
                fail("accepted " + hex);
            } catch (ASN1FormatException e) {
                // expected
            }
        }
    }
}
