/*
 * Checks the key and signature helpers of CryptoUtils for RSA and DSA. Each key pair goes through
 * PrivateKeyInfo and SubjectPublicKeyInfo and back. The decoded keys then sign and verify a small
 * ASN.1 structure and a raw document. Both tests also cover rejection: an unknown key algorithm
 * must throw, and algorithm parameters that are not an IV must throw as well.
 */
package com.ixvetro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.KeyPairGenerator;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.Signature;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class CryptoUtilsTest {

    /**
     * Builds a pair of the given type and size; the 512-bit sizes used below keep key generation
     * quick.
     */
    private static KeyPair keys(String type, int size) {
        KeyPairGenerator g = KeyPairGenerator.getInstance(type);
        g.initialize(size, null);
        return g.generateKeyPair();
    }

    /** RSA and DSA keys through PrivateKeyInfo and SubjectPublicKeyInfo, signed and verified. */
    @Test
    public void keysAndSignatures() throws Exception {
        // pairs[0] is RSA and pairs[1] is DSA; the loop tells them apart by reference with
        // pairs[0] == pair.
        KeyPair[] pairs = { keys("RSA", 512), keys("DSA", 512) };
        byte[] doc = "document".getBytes("US-ASCII");
        for (KeyPair pair : pairs) {
            byte[] pki = Utils.toBytes(CryptoUtils.privateKeyInfo(pair.getPrivate()));
            PrivateKey priv = CryptoUtils.inputPrivateKey(new ByteArrayInputStream(pki));
            assertEquals(pair.getPrivate().getClass(), priv.getClass());
            // Re-encoding the decoded key must give the same bytes, so the round trip loses
            // nothing, and the decoded key keeps the generator's class.
            assertArrayEquals(pki, Utils.toBytes(CryptoUtils.privateKeyInfo(priv)));
            byte[] spki = Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(pair.getPublic()));
            PublicKey pub = CryptoUtils.inputSPKI(new ByteArrayInputStream(spki));
            // The public key read back serializes to the SubjectPublicKeyInfo encoding itself.
            assertArrayEquals(spki, Utils.toBytes(pub));

            // The signed structure is checked both after parsing from bytes and as the original
            // object, so verification must give the same answer for a parsed and an in-memory
            // sequence.
            ASN1Sequence tbs = new ASN1Sequence(new ASN1Integer(7));
            ASN1Sequence signed = CryptoUtils.signASN1(tbs, priv, null);
            ASN1Sequence read = new ASN1Sequence(new ByteArrayInputStream(Utils.toBytes(signed)));
            assertTrue(CryptoUtils.verifySignedASN1(read, pub));
            assertTrue(CryptoUtils.verifySignedASN1(signed, pub));
            // A fresh key of the same type and a key of the other type must both give false rather
            // than throwing.
            assertFalse(CryptoUtils.verifySignedASN1(read, pairs[0] == pair ? keys("RSA", 512).getPublic()
                                                                            : keys("DSA", 512).getPublic()));
            assertFalse(CryptoUtils.verifySignedASN1(read, pairs[0] == pair ? pairs[1].getPublic() : pairs[0].getPublic()));

            // The algorithm comes from the private key alone, and verifySignature gets only key,
            // document and signature; changing one letter's case must fail.
            Signature s = Signature.getInstance(priv);
            s.setDocument(doc);
            byte[] sig = s.sign();
            assertTrue(CryptoUtils.verifySignature(pub, doc, sig));
            assertFalse(CryptoUtils.verifySignature(pub, "Document".getBytes("US-ASCII"), sig));
        }

        // A PrivateKeyInfo whose algorithm OID maps to nothing; reading it must throw
        // InvalidInputException instead of returning a key.
        ASN1Sequence unknown = new ASN1Sequence();
        unknown.addElement(new ASN1Integer(0));
        unknown.addElement(new AlgorithmIdentifier(new ASN1ObjectID("1.2.3.4")));
        unknown.addElement(new ASN1OctetString(new byte[] {5, 0}));
        try {
            CryptoUtils.inputPrivateKey(new ByteArrayInputStream(Utils.toBytes(unknown)));
            fail();
        } catch (InvalidInputException expected) {
        }
    }

    /** IVs: absent or NULL parameters give null, an OCTET STRING its value, anything else fails. */
    @Test
    public void ivFromParameters() throws Exception {
        ASN1ObjectID cbc = AlgID.desCBC.getOID();
        // With false passed, the identifier carries no parameters, which must give null exactly
        // like an explicit NULL on the next line.
        assertNull(CryptoUtils.getIV(new AlgorithmIdentifier(cbc, false)));
        assertNull(CryptoUtils.getIV(new AlgorithmIdentifier(cbc, new ASN1Null())));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8},
                          CryptoUtils.getIV(new AlgorithmIdentifier(cbc, new ASN1OctetString(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}))));
        try {
            // An INTEGER is neither absent, NULL nor an OCTET STRING, so getIV must throw
            // AlgorithmIdentifierException.
            CryptoUtils.getIV(new AlgorithmIdentifier(cbc, new ASN1Integer(1)));
            fail();
        } catch (AlgorithmIdentifierException expected) {
        }
    }
}
