package com.ixvetro.crypto.cryptoki;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.Key;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;

import java.security.GeneralSecurityException;
import java.security.ProviderException;

/**
 * RSA PKCS#1 v1.5 with a key on a PKCS#11 token (CkiPublicKey or CkiPrivateKey), computed by
 * the token, interchangeable with RSApkcs1: encryption with the public key and decryption with
 * the private key use block type 2; encryption with the private key gives block type 1 (a
 * signature), which decryption with the public key removes.
 */
public class CkiRSApkcs1 extends Cipher {

    public CkiRSApkcs1() {}

    /**
     * Sets the key for both directions.
     *
     * @param algID a cryptoki key identifier or rsaEncryption
     * @param k a CkiPublicKey or CkiPrivateKey
     */
    public void initialize(AlgorithmIdentifier algID, Key k)
	throws AlgorithmIdentifierException, InvalidKeyException {
	// Checked before the identifier, so a wrong key type fails without changing any state.
	if (!(k instanceof CkiPublicKey || k instanceof CkiPrivateKey))
	    throw new InvalidKeyException("Key must be an instance of CkiPublicKey or CkiPrivateKey");
	setAlgID(algID);
	super.erase();
	// A copy, so erasing the caller's key later clears only the caller's fields, not this
	// cipher's.
	key = (Key) k.clone();
	// One key serves both directions; the key type decides whether block type 1 or 2 is produced
	// or removed.
	decryptionKey = key;
	encryptionKey = key;
	releaseOp();
    }

    /**
     * Runs one operation of the token's provider over data.
     */
    private byte[] run(String transformation, int mode, byte[] data, int offset, int len)
	throws CipherException {
	try {
	    java.security.Key k;
	    if (key instanceof CkiPublicKey)
		k = ((CkiPublicKey) key).tokenKey();
	    else
		k = ((CkiPrivateKey) key).tokenKey();
	    // A new JCE cipher on each call. The provider is named explicitly so the token does the
	    // computation.
	    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(transformation, CkiPrivateKey.provider());
	    c.init(mode, k);
	    return c.doFinal(data, offset, len);
	} catch (GeneralSecurityException e) {
	    // Only the cause's toString survives in the CipherException.
	    throw new CipherException(e.toString());
	} catch (InvalidInputException e) {
	    throw new CipherException(e.toString());
	} catch (ProviderException e) {
	    throw new CipherException(e.toString());
	}
    }

    /**
     * Decrypts one block. With the public key the token computes raw RSA (tokens need not
     * offer verify-recover) and block type 1 is removed here.
     */
    public byte[] decrypt(byte[] data, int offset, int len, boolean unpad) throws CipherException {
	assertDecryption();
	if (key instanceof CkiPrivateKey)
	    return run("RSA/ECB/PKCS1Padding", javax.crypto.Cipher.DECRYPT_MODE, data, offset, len);
	// With the public key, ENCRYPT_MODE computes s^e mod n, which recovers the encryption block.
	// The checks below expect it at full modulus length with its leading zero byte.
	byte[] eb = run("RSA/ECB/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, data, offset, len);
	// 00 01, at least 8 bytes FF, 00, then the message
	int i = 2;
	while (i < eb.length && eb[i] == (byte) 0xFF)
	    i++;
	// Rejects the block if it has fewer than 11 bytes, does not start with 00 01, has no 00 after
	// the FF run, or has fewer than 8 FF bytes (i < 10). For example, a 128-byte block with
	// exactly 8 FF bytes has its separator at index 10, leaving a 117-byte message. Every failure
	// gives the same message.
	if (eb.length < 11 || eb[0] != 0 || eb[1] != 1 || i == eb.length || eb[i] != 0 || i < 10)
	    throw new CipherException("Decryption error");
	// The message may be empty when the separator is the last byte.
	byte[] m = new byte[eb.length - i - 1];
	System.arraycopy(eb, i + 1, m, 0, m.length);
	return m;
    }

    public void decrypt(byte[] data, int offset, int len, byte[] out, int outOffset) throws CipherException {
	byte[] m = decrypt(data, offset, len);
	// out must have room for the whole result from outOffset; otherwise arraycopy throws.
	System.arraycopy(m, 0, out, outOffset, m.length);
    }

    /**
     * Encrypts one block: block type 2 with the public key, type 1 with the private key.
     */
    public byte[] encrypt(byte[] data, int offset, int count, boolean paddingflag) throws CipherException {
	assertEncryption();
	// paddingflag is not consulted; PKCS#1 padding is always applied, and the key type decides the
	// block type.
	return run("RSA/ECB/PKCS1Padding", javax.crypto.Cipher.ENCRYPT_MODE, data, offset, count);
    }

    public void encrypt(byte[] data, int offset, int len, byte[] out, int outOffset) throws CipherException {
	byte[] c = encrypt(data, offset, len);
	System.arraycopy(c, 0, out, outOffset, c.length);
    }

    /**
     * The data are PKCS#1 v1.5, so this is rsaEncryption, as for RSApkcs1.
     */
    public AlgorithmIdentifier getAlgID() {
	return AlgID.rsaEncryption;
    }

    /**
     * Zero: RSA has no fixed block size.
     */
    public int getBlockSize() {
	return 0;
    }

    public int blockSize() {
	return 0;
    }

    public void decryptOp(byte[] in, int inOffset, byte[] out, int outOffset) throws CipherException {
	// PKCS#1 works on whole messages, so the single-block hooks are refused.
	throw new CipherException("decryptOp illegally used with PKCS1");
    }

    public void encryptOp(byte[] in, int inOffset, byte[] out, int outOffset) throws CipherException {
	throw new CipherException("encryptOp illegally used with PKCS1");
    }

    /**
     * Accepts the cryptoki key identifiers and rsaEncryption.
     */
    public void setAlgID(AlgorithmIdentifier aid) throws AlgorithmIdentifierException {
	// Only the OID is compared; parameters are not looked at.
	if (!(aid.getOID().equals(OIDManager.cryptokiPrivateKey.getOID())
	      || aid.getOID().equals(OIDManager.cryptokiPublicKey.getOID())
	      || aid.getOID().equals(AlgID.rsaEncryption.getOID())))
	    throw new AlgorithmIdentifierException("Unsupported AlgorithmIdentifier: " + aid.getOID());
	releaseOp();
    }
}
