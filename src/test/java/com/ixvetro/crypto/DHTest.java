package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.utils.Utils;

import java.math.BigInteger;

import org.junit.Test;

public class DHTest {

    /**
     * A fixed seed per test; the seed chosen at initialize depends on the same values being drawn
     * on every run.
     */
    private static RandomBitsSource rbs(String seed) {
        RandomBitsSource rbs = new MD5RandomBitsSource(false);
        rbs.seed(seed.getBytes());
        return rbs;
    }

    /** X9.42 parameters that validate, two key pairs, both sides agree. */
    @Test
    public void x942AgreementOnValidatedParameters() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("Diffie-Hellman");
        kpg.initialize(1024, rbs("k")); // a seed whose p turns up at a low counter
        KeyPair a = kpg.generateKeyPair();
        KeyPair b = kpg.generateKeyPair();
        // The domain parameters come from the public key's identifier, and both key pairs share
        // them.
        DHParams params = (DHParams) a.getPublic().getAlgID().getParameters();
        assertEquals(1024, a.getPublic().getBitLength());
        assertTrue(DHParams.isValidParams(params, 1024, 160));

        KeyAgreement ka = KeyAgreement.getInstance(a.getPrivate());
        ka.setPublicKey(b.getPublic());
        // The two agreements are built in different ways, and both must reach the same ZZ.
        KeyAgreement kb = KeyAgreement.getInstance(AlgID.dh);
        kb.setPrivateKey(b.getPrivate());
        kb.setPublicKey(a.getPublic());
        byte[] zz = ka.generateSecret();
        // 128 bytes is the length of the 1024-bit p.
        assertEquals(128, zz.length);
        assertArrayEquals(zz, kb.generateSecret());
    }

    /** Public values outside 1 < y < p-1 or outside the order-q subgroup are refused. */
    @Test
    public void invalidPeerValuesAreRefused() throws Exception {
        // p = 23 = 2*11 + 1, q = 11, g = 4 generates the squares mod 23
        DHParams params = new DHParams(BigInteger.valueOf(23), BigInteger.valueOf(4), BigInteger.valueOf(11));
        KeyAgreement ka = new DHKeyAgreement();
        ka.setPrivateKey(new DHPrivateKey(BigInteger.valueOf(3), params));
        ka.setPublicKey(new DHPublicKey(BigInteger.valueOf(16), params)); // 4^2
        assertArrayEquals(new byte[] {(byte) 2}, ka.generateSecret()); // 16^3 mod 23 = 2
        // 1 and 22 = p-1 are the excluded ends. 5 is in range, but 5^11 mod 23 = 22, not 1, so it
        // lies outside the subgroup.
        for (int y : new int[] {1, 22, 5}) { // 5 is not a square mod 23
            // ka keeps its private key; only the peer value is replaced.
            ka.setPublicKey(new DHPublicKey(BigInteger.valueOf(y), params));
            try {
                ka.generateSecret();
                fail("accepted y = " + y);
            } catch (KeyAgreementException expected) {
            }
        }
        try {
            // An RSA key is refused when it is set, before any agreement is attempted.
            ka.setPublicKey(new RSAPublicKey(BigInteger.valueOf(33), BigInteger.valueOf(3)));
            fail("accepted an RSA key");
        } catch (InvalidKeyException expected) {
        }
    }

    /** The safe-prime DiffieHellman class: both sides reach the same value. */
    @Test
    public void safePrimeDiffieHellmanAgrees() throws Exception {
        RandomBitsSource rbs = rbs("safe");
        DiffieHellman a = DiffieHellman.getInstance(rbs, 64);
        DiffieHellman b = DiffieHellman.getInstance(a.getPrime(), a.getGen(), rbs);
        // With 64, p has 65 bits and p = 2q + 1; shifting the odd p right by one gives q.
        assertEquals(65, a.getPrime().bitLength());
        assertTrue(a.getPrime().shiftRight(1).isProbablePrime(50));
        assertEquals(a.getKey(b.myValue()), b.getKey(a.myValue()));
    }

    /** The text of a DiffieHellman instance and of a private key leaves out the secret value. */
    @Test
    public void secretValueIsNotPrinted() {
        BigInteger p = BigInteger.ONE.shiftLeft(127).subtract(BigInteger.ONE);
        DiffieHellman dh = new DiffieHellman(p, BigInteger.valueOf(3), rbs("x"));
        // The decimal form of x must not show up in either text.
        String x = dh.x.toString();
        assertFalse(dh.toString().contains(x));
        assertFalse(new DHPrivateKey(dh.x, null).toString().contains(x));
    }

    /** Parameters read into a used instance and an erased private key drop their old encoding. */
    @Test
    public void cachedEncodingsFollowInputAndErase() throws Exception {
        DHParams params = new DHParams(BigInteger.valueOf(23), BigInteger.valueOf(4), BigInteger.valueOf(11));
        DHParams other = new DHParams(BigInteger.valueOf(47), BigInteger.valueOf(4), BigInteger.valueOf(23));
        // This caches the encoding, so input has to drop it, or the old 23, 4, 11 bytes would be
        // written.
        params.length();
        params.input(Utils.toStream(other));
        assertArrayEquals(Utils.toBytes(other), Utils.toBytes(params));

        DHPrivateKey k = new DHPrivateKey(BigInteger.valueOf(3), params);
        // The encoding is cached before erase; the NullPointerException shows that erase dropped
        // it along with the value.
        k.getEncoded();
        k.erase();
        try {
            k.getEncoded();
            fail("erased key written");
        } catch (NullPointerException expected) {
        }
    }
}
