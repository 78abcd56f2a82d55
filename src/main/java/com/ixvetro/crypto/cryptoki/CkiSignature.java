package com.ixvetro.crypto.cryptoki;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.DigestInfo;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * RSA signature with an MD2, MD5 or SHA1 digest, as RSAMDSignature, signing with a
 * CkiPrivateKey and verifying with a CkiPublicKey on the token (through CkiRSApkcs1). Its
 * signatures verify with the same key as an RSAPublicKey through RSAMDSignature, and the other
 * way round.
 */
public class CkiSignature extends Signature {

    private CkiPublicKey publicKey;
    private CkiPrivateKey privateKey;
    /**
     * MD5 unless setAlgID says otherwise, the default of RSAMDSignature.
     */
    private AlgorithmIdentifier messageDigestAlgID = AlgID.md5;
    /**
     * When set, this is used instead of the document's digest in both sign and verify.
     */
    private byte[] hash = null;

    public CkiSignature() {}

    /**
     * Sets the digest by md2WithRSAEncryption, md5WithRSAEncryption or sha_1WithRSAEncryption.
     */
    public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
	// An unrecognized identifier throws and leaves the digest chosen before.
	if (algID.equals(AlgID.md2WithRSAEncryption))
	    messageDigestAlgID = AlgID.md2;
	else if (algID.equals(AlgID.md5WithRSAEncryption))
	    messageDigestAlgID = AlgID.md5;
	else if (algID.equals(AlgID.sha_1WithRSAEncryption))
	    messageDigestAlgID = AlgID.sha_1;
	else
	    throw new AlgorithmIdentifierException("Invalid AlgorithmIdentifier for CkiSignature");
    }

    /**
     * The standard identifier of the signature, as RSAMDSignature gives it.
     */
    public AlgorithmIdentifier getAlgID() {
	// Any digest other than MD2 or MD5 is reported as SHA-1.
	if (messageDigestAlgID.equals(AlgID.md2))
	    return AlgID.md2WithRSAEncryption;
	else if (messageDigestAlgID.equals(AlgID.md5))
	    return AlgID.md5WithRSAEncryption;
	else
	    return AlgID.sha_1WithRSAEncryption;
    }

    public void setPublicKey(PublicKey key) throws InvalidKeyException {
	if (!(key instanceof CkiPublicKey))
	    throw new InvalidKeyException("Key must be an instance of CkiPublicKey");
	// Not copied; the token is reached only when verify runs.
	publicKey = (CkiPublicKey) key;
    }

    public void setPrivateKey(PrivateKey key) throws InvalidKeyException {
	if (!(key instanceof CkiPrivateKey))
	    throw new InvalidKeyException("Key must be an instance of CkiPrivateKey");
	privateKey = (CkiPrivateKey) key;
    }

    /**
     * Set a precomputed hash (the DER encoding of a DigestInfo) to sign, or to verify the
     * signature against. If the document has been set, it is cleared.
     */
    public void setHash(byte[] hash) {
	this.hash = hash;
	// sign and verify test hash first, so it takes precedence even over a document set later.
	document = null;
    }

    /**
     * The DigestInfo of the document.
     */
    private DigestInfo digestInfo() throws AlgorithmIdentifierException {
	MessageDigest md = MessageDigest.getInstance(messageDigestAlgID);
	md.computeDigest(getDocument());
	// The DigestInfo carries the identifier that the digest reports for itself.
	return new DigestInfo(md.getAlgID(), md.digestBits);
    }

    /**
     * Signs the DigestInfo of the document, or the hash, with the token's private key.
     */
    public byte[] sign() throws SignatureException {
	try {
	    // A given hash is signed as it is and is not checked to be a DER DigestInfo.
	    byte[] d = hash != null ? hash : Utils.toBytes(digestInfo());
	    Cipher rsa = Cipher.getInstance(privateKey);
	    // Encrypting with the private key produces a block type 1 signature.
	    setSigBytes(rsa.encrypt(d));
	    rsa.erase();
	} catch (AlgorithmIdentifierException e) {
	    throw new SignatureException(e.toString());
	} catch (InvalidKeyException e) {
	    throw new SignatureException(e.toString());
	} catch (CipherException e) {
	    throw new SignatureException(e.toString());
	}
	return getSigBytes();
    }

    /**
     * Recovers the DigestInfo with the token's public key and compares its algorithm and digest
     * with those of the document, or of the hash.
     */
    public boolean verify() throws AuthenticationException {
	try {
	    Cipher rsa = Cipher.getInstance(publicKey);
	    // Bad padding throws here and becomes an AuthenticationException. Only a well-formed
	    // DigestInfo that differs returns false.
	    byte[] d = rsa.decrypt(getSigBytes());
	    rsa.erase();
	    DigestInfo expected = hash != null
		? new DigestInfo(new UnsyncByteArrayInputStream(hash)) : digestInfo();
	    DigestInfo found = new DigestInfo(new UnsyncByteArrayInputStream(d));
	    return found.equals(expected);
	} catch (AlgorithmIdentifierException e) {
	    throw new AuthenticationException(e.toString());
	} catch (InvalidKeyException e) {
	    throw new AuthenticationException(e.toString());
	} catch (CipherException e) {
	    throw new AuthenticationException(e.toString());
	} catch (IOException e) {
	    throw new AuthenticationException(e.toString());
	}
    }

    /**
     * "RSA/MD2", "RSA/MD5" or "RSA/SHA", as RSAMDSignature.
     */
    public String algName() {
	if (messageDigestAlgID.equals(AlgID.md2))
	    return "RSA/MD2";
	else if (messageDigestAlgID.equals(AlgID.md5))
	    return "RSA/MD5";
	else
	    return "RSA/SHA";
    }
}
