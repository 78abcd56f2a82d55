/*
 * Checks RSA using one 1024-bit key pair made once before all tests and shared by them. The tests
 * check the modulus size and public exponent, round-trip encryption with PKCS#1 v1.5 and OAEP, and
 * OAEP identifiers whose hash has no parameters. They also check that a private key's text omits
 * its exponent, and they sign with three digests, checking each signature both here and with the
 * JDK.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class RSATest {

    /**
     * Shared by every test, so no test may change it; privateKeyTextAndErase erases a clone, not
     * this key.
     */
    private static KeyPair kp;

    @BeforeClass
    public static void generate() {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // A null source makes the generator use its default one.
        kpg.initialize(1024, null);
        kp = kpg.generateKeyPair();
    }

    /** The generated key has the asked size and the public exponent 65537. */
    @Test
    public void keyGeneration() {
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        assertEquals(1024, pub.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(65537), pub.getExponent());
    }

    /** Encrypt with the public key, decrypt with the private key, PKCS#1 v1.5 and OAEP. */
    @Test
    public void encryptDecrypt() throws Exception {
        byte[] msg = "attack at dawn".getBytes();
        // Each identifier runs the same checks: PKCS#1 v1.5 through rsaEncryption, and OAEP
        // through a default OAEPAlgorithmIdentifier.
        AlgorithmIdentifier[] ids = {AlgID.rsaEncryption, new OAEPAlgorithmIdentifier()};
        for (AlgorithmIdentifier id : ids) {
            byte[] c1 = Cipher.getInstance(id, kp.getPublic()).encrypt(msg);
            byte[] c2 = Cipher.getInstance(id, kp.getPublic()).encrypt(msg);
            // 1024 bits / 8 = 128, so the ciphertext is as long as the modulus.
            assertEquals(128, c1.length);
            // Encrypting the same message twice must give different ciphertexts, because the
            // padding is random; both must still decrypt at 517 and 518.
            assertFalse("padding is not random", Arrays.equals(c1, c2));
            assertArrayEquals(msg, Cipher.getInstance(id, kp.getPrivate()).decrypt(c1));
            assertArrayEquals(msg, Cipher.getInstance(id, kp.getPrivate()).decrypt(c2));
        }
    }

    /** An OAEP hash identifier read with its parameters left out (as for SHA-256) is used. */
    @Test
    public void oaepHashWithoutParameters() throws Exception {
        // Builds the OAEP parameters as a SEQUENCE holding a [0]-tagged hash AlgorithmIdentifier
        // that has only the SHA-256 OID and no parameters field. The whole identifier is then
        // encoded with Utils.toStream and parsed back by the OAEPAlgorithmIdentifier constructor.
        ASN1Sequence hash = new ASN1Sequence();
        hash.addElement(AlgID.sha_256.getOID());
        ASN1Sequence params = new ASN1Sequence();
        params.addElement(new ASN1GenericConstructed(hash, 0));
        OAEPAlgorithmIdentifier id = new OAEPAlgorithmIdentifier(
            Utils.toStream(new AlgorithmIdentifier(OAEPAlgorithmIdentifier.OAEP_OID, params)));
        // The hash must be read as sha_256 even though its parameters are absent, and encryption
        // must then work with it.
        assertEquals(AlgID.sha_256, id.getHashFunc());
        byte[] msg = "attack at dawn".getBytes();
        byte[] c = Cipher.getInstance(id, kp.getPublic()).encrypt(msg);
        assertArrayEquals(msg, Cipher.getInstance(id, kp.getPrivate()).decrypt(c));
    }

    /** A private key's text leaves out the private exponent, and erase drops its cached encoding. */
    @Test
    public void privateKeyTextAndErase() throws Exception {
        // Works on a clone so that erase leaves the shared key pair usable by other tests.
        RSAPrivateKey priv = (RSAPrivateKey) kp.getPrivate().clone();
        // The check is on the decimal form of the private exponent appearing in toString.
        assertFalse(priv.toString().contains(priv.getExponent().toString()));
        // Calling getEncoded first fills the cached encoding; after erase, getEncoded must throw
        // IllegalStateException instead of returning that cache.
        priv.getEncoded();
        priv.erase();
        try {
            priv.getEncoded();
            fail("erased key written");
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Sign with MD2, MD5 and SHA-1, verify, and fail on a changed document. The JDK
     * verifies the same signatures, which pins the DigestInfo (digest OID and value).
     */
    @Test
    public void signVerify() throws Exception {
        byte[] doc = "The quick brown fox".getBytes();
        byte[] changed = "The quick brown fix".getBytes();
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        // The JDK public key is rebuilt from the same modulus and exponent so the JDK can check
        // signatures made here.
        java.security.PublicKey jdkPub = KeyFactory.getInstance("RSA").generatePublic(
            new RSAPublicKeySpec(pub.getModulus(), pub.getExponent()));
        AlgorithmIdentifier[] ids = {AlgID.md2WithRSAEncryption, AlgID.md5WithRSAEncryption,
                                     AlgID.sha_1WithRSAEncryption};
        // Paired with ids by index; each name is also the assertion message.
        String[] jdkNames = {"MD2withRSA", "MD5withRSA", "SHA1withRSA"};
        for (int i = 0; i < ids.length; i++) {
            // The signer gets only the private key and the verifier only the public key, so each
            // direction is checked on its own.
            Signature signer = Signature.getInstance(ids[i]);
            signer.setPrivateKey(kp.getPrivate());
            signer.setDocument(doc);
            byte[] sig = signer.sign();

            Signature verifier = Signature.getInstance(ids[i]);
            verifier.setPublicKey(kp.getPublic());
            verifier.setSigBytes(sig);
            verifier.setDocument(doc);
            assertTrue(jdkNames[i], verifier.verify());
            // The verifier is reused with only the document changed; the signature bytes set
            // earlier must now fail.
            verifier.setDocument(changed);
            assertFalse(jdkNames[i], verifier.verify());

            // The JDK accepts the signature only if the signed block holds the standard DigestInfo
            // for that digest.
            java.security.Signature jdk = java.security.Signature.getInstance(jdkNames[i]);
            jdk.initVerify(jdkPub);
            jdk.update(doc);
            assertTrue(jdkNames[i], jdk.verify(sig));
        }
    }
}
