/*
 * Checks that an RSA key pair held on a PKCS#11 token, found by its label, works with the
 * library's Signature and Cipher classes and with its key-info readers. makeToken runs once before
 * any test. It wipes and rebuilds the token store, initializes a token, sets two system properties
 * carrying the provider config and the PIN, then imports a freshly made software RSA pair through
 * the SunPKCS11 key store. The static software keys and token key objects it fills are shared by
 * every test. Each test checks a token operation against the software half of the same pair.
 */
package com.ixvetro.crypto.cryptoki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.KeyPairGenerator;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against a SoftHSM2 token made in target/softhsm (SOFTHSM2_CONF, set by surefire).
 */
public class CryptokiTest {

    /**
     * The alias the key store entry is saved under, and the string the token key objects carry as
     * their contents; the two must match for the token keys to name the imported pair.
     */
    private static final String LABEL = "cki-test";
    private static final String PIN = "1234";
    private static final byte[] DOC = Utils.toUTF8("a document signed on the token");

    /**
     * The software pair and the token objects refer to the same RSA key, so a result from one side
     * can be checked with the other.
     */
    private static RSAPublicKey softPublic;
    private static RSAPrivateKey softPrivate;
    private static CkiPrivateKey tokenPrivate;
    private static CkiPublicKey tokenPublic;

    @BeforeClass
    public static void makeToken() throws Exception {
        // SOFTHSM2_CONF must be set: with it absent, getenv returns null and the File constructor
        // throws NullPointerException, failing the whole class in setup.
        File conf = new File(System.getenv("SOFTHSM2_CONF"));
        File tokens = new File(conf.getParentFile(), "tokens");
        // Removes any token store left by an earlier run so the token is made from nothing;
        // waitFor makes the removal finish before mkdirs recreates the directory.
        new ProcessBuilder("rm", "-rf", tokens.getPath()).start().waitFor();
        tokens.mkdirs();
        try (FileWriter w = new FileWriter(conf)) {
            w.write("directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\n");
        }
        // Initializes a token labelled cki in a free slot, with the user PIN and a separate
        // security officer PIN.
        Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "cki",
                "--pin", PIN, "--so-pin", "5678").inheritIO().start();
        // A non-zero exit code fails setup here rather than letting later key-store calls fail
        // with a less clear error.
        assertEquals(0, p.waitFor());
        // The leading "--" tells SunPKCS11 configure that the text is inline configuration rather
        // than a file name; slotListIndex=0 picks the first slot in the library's list.
        String config = "--name=cki\nlibrary=/usr/lib/softhsm/libsofthsm2.so\nslotListIndex=0\n";
        System.setProperty("com.ixvetro.cryptoki.config", config);
        System.setProperty("com.ixvetro.cryptoki.pin", PIN);

        // A key pair of the library goes onto the token with a self-signed certificate, which the
        // key store of SunPKCS11 needs to list a private key.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024, RandomBitsSource.getDefault());
        KeyPair kp = g.generateKeyPair();
        softPublic = (RSAPublicKey) kp.getPublic();
        softPrivate = (RSAPrivateKey) kp.getPrivate();
        X500Name name = new X500Name("CN=Cryptoki Test");
        // Subject and issuer are the same name and the certificate is signed with the pair's own
        // private key, so it is self-signed, with serial number 1.
        X509 cert = new X509(name, softPublic, name, softPrivate, BigInteger.ONE, 1);
        KeyStore ks = KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11").configure(config));
        // Loading with a null stream and the PIN logs in to the token so entries can be written.
        ks.load(null, PIN.toCharArray());
        // The library key is re-encoded as PKCS#8 and the certificate as DER so that both become
        // JCA objects the key store accepts; no key password is given because access comes from
        // the login.
        ks.setKeyEntry(LABEL,
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(softPrivate.getEncoded())),
                null,
                new Certificate[] {CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(cert.getEncoded()))});

        // The token key objects hold only an OID and the label as a UTF8String, with no key
        // material.
        tokenPrivate = new CkiPrivateKey();
        tokenPrivate.initialize(OIDManager.cryptokiPrivateKey, new ASN1String(LABEL, ASN1.UTF8STRING));
        tokenPublic = new CkiPublicKey();
        tokenPublic.initialize(OIDManager.cryptokiPublicKey, new ASN1String(LABEL, ASN1.UTF8STRING));
    }

    @Test
    public void signOnTokenVerifiesWithSoftwareKey() throws Exception {
        // The signature algorithm comes from the token key, and the verifier is built from the
        // signer's AlgID. Verification with the software public key therefore passes only if the
        // token signed with the imported private key, and a single added character must make it
        // fail.
        Signature s = Signature.getInstance(tokenPrivate);
        s.setDocument(DOC);
        byte[] sig = s.sign();
        Signature v = Signature.getInstance(s.getAlgID());
        v.setPublicKey(softPublic);
        v.setSigBytes(sig);
        v.setDocument(DOC);
        assertTrue(v.verify());
        v.setDocument(Utils.toUTF8("a document signed on the token!"));
        assertFalse(v.verify());
    }

    @Test
    public void verifyOnTokenAcceptsSoftwareSignature() throws Exception {
        // SHA-1 from the identifier, and the public key's block type 1 removed on this side.
        Signature s = Signature.getInstance(AlgID.sha_1WithRSAEncryption);
        s.setPrivateKey(softPrivate);
        s.setDocument(DOC);
        byte[] sig = s.sign();
        // A verifier made from the token public key has its algorithm set explicitly. Switching
        // the identifier to MD5 below must give false, because the recomputed digest no longer
        // matches the signed one.
        Signature v = Signature.getInstance(tokenPublic);
        v.setAlgID(AlgID.sha_1WithRSAEncryption);
        v.setSigBytes(sig);
        v.setDocument(DOC);
        assertTrue(v.verify());
        v.setAlgID(AlgID.md5WithRSAEncryption);
        assertFalse(v.verify());
    }

    @Test
    public void encryptAndDecryptOnToken() throws Exception {
        byte[] msg = Utils.toUTF8("secret");
        // The first pair encrypts and decrypts entirely on the token. The second encrypts in
        // software under rsaEncryption and decrypts on the token, so both sides must use the same
        // padding.
        byte[] c = Cipher.getInstance(tokenPublic).encrypt(msg);
        assertArrayEquals(msg, Cipher.getInstance(tokenPrivate).decrypt(c));
        byte[] soft = Cipher.getInstance(AlgID.rsaEncryption, softPublic).encrypt(msg);
        assertArrayEquals(msg, Cipher.getInstance(tokenPrivate).decrypt(soft));
    }

    @Test
    public void keyInfoNamesTokenObject() throws Exception {
        // The token key is written out and read back; the reader must return a CkiPrivateKey whose
        // contents are still the label.
        PrivateKey k = CryptoUtils.inputPrivateKey(new ByteArrayInputStream(Utils.toBytes(tokenPrivate)));
        assertTrue(k instanceof CkiPrivateKey);
        assertEquals(LABEL, ((ASN1String) k.getContents()).getValue());
        PublicKey p = CryptoUtils.inputSPKI(new ByteArrayInputStream(Utils.toBytes(tokenPublic)));
        assertEquals(LABEL, ((ASN1String) p.getContents()).getValue());

        // A hand-built key info made of version 0, the token key OID and an OCTET STRING wrapping
        // a label that no token object has; reading it must throw InvalidInputException.
        ASN1Sequence missing = new ASN1Sequence();
        missing.addElement(new ASN1Integer(0));
        missing.addElement(OIDManager.cryptokiPrivateKey);
        missing.addElement(new ASN1OctetString(Utils.toBytes(new ASN1String("no-such-key", ASN1.UTF8STRING))));
        try {
            CryptoUtils.inputPrivateKey(new ByteArrayInputStream(Utils.toBytes(missing)));
            fail();
        } catch (InvalidInputException expected) {
        }
    }
}
