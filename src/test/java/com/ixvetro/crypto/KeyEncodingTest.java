/*
 * Checks that keys survive their encodings. DSA and DH key pairs are written as PKCS#8 and
 * SubjectPublicKeyInfo and read back through CryptoUtils. Private keys are password-encrypted
 * under PKCS#8 modes 3 and 0, re-encrypted under a new mode, and an OpenSSL-made encrypted RSA key
 * is opened. A PasswordProtectedObject must round-trip through Java serialization. Each key and
 * salt comes from a freshly seeded MD5RandomBitsSource, so every run works on the same values.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixvetro.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.HexFormat;
import java.util.Vector;

import org.junit.Test;

public class KeyEncodingTest {

    /**
     * Each call returns a new source seeded only with the string's bytes, so equal seeds give
     * equal output and the tests do not share random state.
     */
    private static RandomBitsSource rbs(String seed) {
        RandomBitsSource rbs = new MD5RandomBitsSource(false);
        rbs.seed(seed.getBytes());
        return rbs;
    }

    private static ByteArrayInputStream in(byte[] b) {
        return new ByteArrayInputStream(b);
    }

    /**
     * A 512-bit RSA key made by
     * openssl pkcs8 -topk8 -v1 PBE-SHA1-3DES -iter 2048 -passout pass:secret -outform DER.
     */
    private static final String OPENSSL_3DES_KEY =
        "30820182301c060a2a864886f70d010c0103300e040828e392e26bb725a702020800048201609fabec77a761b1dc"
        + "13d6663615d6b74849841003fa47694b43ac186450597cae164d052a67ab7dcdd7dc774310ea5d76f977e59e64a30c"
        + "0103befd23f69f5ed067937b135e7e7ac0c068c44eb2f1c624dcdfe5d9bd054753ff4989af99b1ac71c937c5ef7402"
        + "40688c3ced8f5af6bbf926102bd587076e849e5646211cb44ad5e9597c423806e396bf0e2a71b8e48cf46ff1128c71"
        + "33503a010c190de2faaf65ca1f8278064de1512785c56c9ae6367e5b8d77f09a3806fc5ccc1d3658e4245bd3b47183"
        + "869dbc389dcf2b5ce15e166720e68320b60ab15754d99815d0579d387bd8ad385e1fdf9cecddac1a38aeafa2ad5b4a"
        + "5e6a2da3425f1bb13e1052bef0c1a55a4fd67774a4a0caa6a05ae6fc096eb0eb109dbfcb8d97a8fa4f548dca016ed6"
        + "113b6f8225fbfd5da71b1db27a5b71ce24e4ec66e0efc8d93808331e60d573f9ebbd5fe6bdd79feef5418d1cd002d1"
        + "afd21b56d1d0c651d1407bd28697cc";
    /**
     * The expected modulus of the key in OPENSSL_3DES_KEY, in hex, parsed base 16 at 268.
     */
    private static final String OPENSSL_MODULUS =
        "B467514280F084661D71A5F587FA6829376D5D7F590244868D707C416A8CC583941E3B8FF166803C53757BBB54CA8BE9"
        + "F25652EDAC779AF5AAEF88921FEABA93";

    /** Keys in PKCS#8 and SubjectPublicKeyInfo form read back equal. */
    @Test
    public void keysReadBackEqual() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
        kpg.initialize(512, rbs("dsa"));
        KeyPair dsa = kpg.generateKeyPair();
        // Tiny DH numbers let the DH encoding path run without any parameter generation.
        DHParams params = new DHParams(BigInteger.valueOf(23), BigInteger.valueOf(4), BigInteger.valueOf(11));
        KeyPair dh = new KeyPair(new DHPublicKey(BigInteger.valueOf(16), params),
                                 new DHPrivateKey(BigInteger.valueOf(2), params));
        // The same checks run for both key types: same class after decoding, and re-encoding gives
        // identical bytes.
        for (KeyPair kp : new KeyPair[] {dsa, dh}) {
            byte[] pki = kp.getPrivate().getEncoded();
            PrivateKey priv = CryptoUtils.inputPrivateKey(in(pki));
            assertEquals(kp.getPrivate().getClass(), priv.getClass());
            assertArrayEquals(pki, priv.getEncoded());
            byte[] spki = kp.getPublic().getEncoded();
            PublicKey pub = CryptoUtils.inputSPKI(in(spki));
            assertEquals(kp.getPublic().getClass(), pub.getClass());
            assertArrayEquals(spki, pub.getEncoded());
        }
        // The private value 2 itself, not just the encoding, survives decoding.
        assertEquals(BigInteger.valueOf(2), ((DHPrivateKey) CryptoUtils.inputPrivateKey(
                in(dh.getPrivate().getEncoded()))).getX());
    }

    /** Encrypted private keys (modes 3 and 0) open with the right password only. */
    @Test
    public void encryptedPrivateKeyNeedsRightPassword() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
        kpg.initialize(512, rbs("dsa"));
        PrivateKey key = kpg.generateKeyPair().getPrivate();
        // Mode 3 is pbeWithSHAAnd3-KeyTripleDES-CBC and mode 0 is pbeWithMD5AndDES-CBC, as
        // PKCS5.modeString names them.
        for (int mode : new int[] {3, 0}) {
            PrivateKeyPKCS8 p8 = new PrivateKeyPKCS8(key, "secret", mode, rbs("salt"));
            byte[] enc = p8.getEncoded();
            // The constructor that takes a password decrypts, and getMode must report the mode
            // read from the encoding.
            PrivateKeyPKCS8 back = new PrivateKeyPKCS8("secret", in(enc));
            assertEquals(mode, back.getMode());
            assertArrayEquals(key.getEncoded(), back.getKey().getEncoded());
            try {
                // The password differs from the right one only in the case of its first letter,
                // and opening with it must throw IOException.
                new PrivateKeyPKCS8("Secret", in(enc));
                fail("wrong password accepted, mode " + mode);
            } catch (IOException expected) {
            }
        }
    }

    /** A key read encrypted without its password, then given it and a new mode, reads back. */
    @Test
    public void encryptedKeyTakesNewMode() throws Exception {
        PrivateKey key = new DHPrivateKey(BigInteger.valueOf(2),
            new DHParams(BigInteger.valueOf(23), BigInteger.valueOf(4), BigInteger.valueOf(11)));
        byte[] enc = new PrivateKeyPKCS8(key, "secret", 3, rbs("salt")).getEncoded();
        // Read without a password; the test then gives the password and switches to mode 0, and
        // getEncoded must give a mode-0 encoding that opens with the same password.
        PrivateKeyPKCS8 p8 = new PrivateKeyPKCS8(in(enc));
        p8.setPassword("secret");
        p8.setMode(0);
        PrivateKeyPKCS8 back = new PrivateKeyPKCS8("secret", in(p8.getEncoded()));
        assertEquals(0, back.getMode());
        assertArrayEquals(key.getEncoded(), back.getKey().getEncoded());
    }

    /** The PKCS#12 KDF and 3DES-CBC agree with OpenSSL on an encrypted key. */
    @Test
    public void opensslEncryptedKeyDecrypts() throws Exception {
        // OpenSSL's PBE-SHA1-3DES output must be recognised as mode 3 and decrypt to an RSA key
        // with the expected modulus.
        PrivateKeyPKCS8 p8 = new PrivateKeyPKCS8("secret", in(HexFormat.of().parseHex(OPENSSL_3DES_KEY)));
        assertEquals(3, p8.getMode());
        RSAPrivateKey key = (RSAPrivateKey) p8.getKey();
        assertEquals(new BigInteger(OPENSSL_MODULUS, 16), key.getModulus());
    }

    /** PasswordProtectedObject round-trips an object through serialization. */
    @Test
    public void passwordProtectedObjectRoundTrip() throws Exception {
        // A raw Vector holding one string is the object to protect; equality after decrypt
        // compares contents.
        Vector v = new Vector();
        v.addElement("hidden");
        PasswordProtectedObject po = new PasswordProtectedObject(v, rbs("ppo"));
        po.setPassword("pw");
        // The object is encrypted before writeObject, so the serialized stream carries the
        // ciphertext.
        po.encrypt();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(po);
        oos.close();
        PasswordProtectedObject got = (PasswordProtectedObject) new ObjectInputStream(
                in(bos.toByteArray())).readObject();
        // the password is not serialized
        assertNull(got.getPKCS5().getPassword());
        // The password must be given again after deserialization before decrypt can return the
        // original Vector.
        got.setPassword("pw");
        assertEquals(v, got.decrypt());
    }
}
