package com.ixvetro.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPublicKeySpec;

import org.junit.Test;

public class DSATest {

    /**
     * A size without precomputed parameters makes the generator search for new p, q, g;
     * the key signs, the signature verifies (here and in the JDK), and a changed document fails.
     */
    @Test
    public void generateSignVerify() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
        kpg.initialize(640, null);                     // no source: the default one
        KeyPair kp = kpg.generateKeyPair();
        DSAPublicKey pub = (DSAPublicKey) kp.getPublic();
        DSAParams params = pub.getParams();
        BigInteger p = params.getP(), q = params.getQ(), g = params.getG();
        assertEquals(640, p.bitLength());
        // The subgroup order stays 160 bits while p follows the asked size.
        assertEquals(160, q.bitLength());
        assertTrue(p.isProbablePrime(64));
        assertTrue(q.isProbablePrime(64));
        // g^q mod p = 1 means g generates a subgroup of order q, as DSA needs.
        assertEquals(BigInteger.ONE, g.modPow(q, p));

        byte[] doc = "The quick brown fox".getBytes();
        Signature signer = Signature.getInstance(kp.getPrivate());
        signer.setDocument(doc);
        byte[] sig = signer.sign();

        Signature verifier = Signature.getInstance(kp.getPublic());
        verifier.setSigBytes(sig);
        verifier.setDocument(doc);
        assertTrue(verifier.verify());
        verifier.setDocument("The quick brown fix".getBytes());
        assertFalse(verifier.verify());

        // The JDK's SHA1withDSA hashes with SHA-1 and expects r and s in a DER sequence, so this
        // check pins both the hash and the signature format.
        java.security.Signature jdk = java.security.Signature.getInstance("SHA1withDSA");
        jdk.initVerify(KeyFactory.getInstance("DSA").generatePublic(
            new DSAPublicKeySpec(pub.getY(), p, q, g)));
        jdk.update(doc);
        assertTrue(jdk.verify(sig));
        // the text of the private key leaves out x
        DSAPrivateKey priv = (DSAPrivateKey) kp.getPrivate();
        // The decimal text of x must not appear anywhere in toString.
        assertFalse(priv.toString().contains(priv.getX().toString()));
    }
}
