/*
 * Produces and checks RSA signatures over an MD2, MD5 or SHA-1 digest that is wrapped in a DER
 * DigestInfo. To sign, the document is digested, or a DigestInfo given through setHash is taken
 * instead; the encoding is then encrypted with the private key's RSA cipher. To verify, the
 * signature bytes are decrypted with the public key and compared with a freshly computed digest.
 * The digest identifier chosen at construction or by setAlgID drives both the digest used and the
 * combined algorithm identifier reported. Keys, hash and random source stay in fields between
 * calls.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * RSA signature with an MD2, MD5, or SHA1 digest.
 */
public final class RSAMDSignature extends Signature {
    public static final ASN1ObjectID rsaKeyOID =
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1);
    public static final ASN1ObjectID rsaMD2SigOID =
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 2);
    public static final ASN1ObjectID rsaMD5SigOID =
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 4);
    public static final ASN1ObjectID rsaSHASigOID =
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 5);
    public static final ASN1ObjectID rsaSHASigOldOID =
	new ASN1ObjectID(ASN1Utils.oiwAlgID, 29);

    public RSAMDSignature() {
	// Only the digest identifier is set here; sign needs a private key and verify a public key,
	// supplied through setPrivateKey or setPublicKey.
	messageDigestAlgID = defaultAlgID;
    }

    public RSAMDSignature(RSAPublicKey publicKey, RSAPrivateKey privateKey) {
	this.publicKey = publicKey;
	this.privateKey = privateKey;
	setMessageDigestAlgID(defaultAlgID);
    }

    /**
     * Create signature with a given private key and signed document.
     */
    public RSAMDSignature(RSAPublicKey publicKey, RSAPrivateKey privateKey,
			  byte[] document)
	throws SignatureException
    {
	this.publicKey = publicKey;
	this.privateKey = privateKey;
	setMessageDigestAlgID(defaultAlgID);
	setDocument(document);
	// Signs at once, so the signature bytes are ready when the constructor returns; a
	// SignatureException reaches the caller.
	sign();
    }

    public RSAMDSignature(RSAPublicKey key) {
	this(key, defaultAlgID);
    }

    public RSAMDSignature(RSAPublicKey key, ASN1ObjectID algID) {
	this(key, new AlgorithmIdentifier(algID));
    }

    public RSAMDSignature(RSAPublicKey key, AlgorithmIdentifier algID) {
	publicKey = key;
	setMessageDigestAlgID(algID);
    }

    public RSAMDSignature(RSAPrivateKey key) {
	this(key, defaultAlgID);
    }

    public RSAMDSignature(RSAPrivateKey key, AlgorithmIdentifier algID) {
	privateKey = key;
	setMessageDigestAlgID(algID);
    }

    /**
     * Create signature with a given private key and signed document,
     * using the default message digest algorithm (currently MD5).
     */
    public RSAMDSignature(RSAPrivateKey key, byte[] document)
	throws SignatureException
    {
	this(key, defaultAlgID, document);
    }

    /**
     * Create signature with a given private key, message digest
     * algorithm, and signed document.
     */
    public RSAMDSignature(RSAPrivateKey key, AlgorithmIdentifier messageDigestAlgID,
			  byte[] document)
	throws SignatureException
    {
	this(key, messageDigestAlgID);
	setDocument(document);
	sign();
    }

    /**
     * Create object from information already signed.
     */
    public RSAMDSignature(RSAPublicKey key, byte[] sigbits, byte[] document) {
	this(key);
	// Nothing is signed here; the object is set up for verify with the given public key and the
	// default digest.
	setSigBytes(sigbits);
	setDocument(document);
    }

    /**
     * Set message digest algorithm by algorithm identifier.
     */
    @Override
	public void setAlgID(AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException
    {
	// Maps a combined signature identifier to its digest identifier, e.g. md5WithRSAEncryption
	// stores md5. getAlgID maps it back.
	if(algID.equals(AlgID.md2WithRSAEncryption)) {
	    messageDigestAlgID = AlgID.md2;
	} else if(algID.equals(AlgID.md5WithRSAEncryption)) {
	    messageDigestAlgID = AlgID.md5;
	} else if(algID.equals(AlgID.sha_1WithRSAEncryption)) {
	    messageDigestAlgID = AlgID.sha_1;
	} else {
	    throw new AlgorithmIdentifierException("Invalid AlgorithmIdentifier for RSAMDSignature");
	}
    }

    /**
     * Get algorithm identifier from message digest algorithm identifier.
     */
    @Override
	public AlgorithmIdentifier getAlgID() {
	// Inverse of setAlgID. A digest identifier other than md2, md5 or sha_1, set directly through
	// setMessageDigestAlgID, makes this throw IllegalStateException.
	if(messageDigestAlgID.equals(AlgID.md2))
	    return AlgID.md2WithRSAEncryption;
	else if(messageDigestAlgID.equals(AlgID.md5))
	    return AlgID.md5WithRSAEncryption;
	else if(messageDigestAlgID.equals(AlgID.sha_1))
	    return AlgID.sha_1WithRSAEncryption;
	else
	    throw new IllegalStateException("No appropriate algorithm identifier.");
    }

    /**
     * Get RSA encryption algorithm identifier.
     */
    @Override
	public AlgorithmIdentifier getDigestEncryptionAlgID() {
	return AlgID.rsaEncryption;
    }

    public void setMessageDigestAlgID(AlgorithmIdentifier messageDigestAlgID) {
	// No check is made here; an unsupported identifier shows up later, in getAlgID, algName, or
	// MessageDigest.getInstance during sign and verify.
	this.messageDigestAlgID = messageDigestAlgID;
    }

    public AlgorithmIdentifier getMessageDigestAlgID() {
	return messageDigestAlgID;
    }

    /**
     * Get algorithm name.
     */
    @Override
	public String algName() {
	if(messageDigestAlgID.equals(AlgID.md2))
	    return "RSA/MD2";
	else if(messageDigestAlgID.equals(AlgID.md5))
	    return "RSA/MD5";
	else if(messageDigestAlgID.equals(AlgID.sha_1))
	    return "RSA/SHA";
	else
	    throw new IllegalStateException("No appropriate algorithm identifier.");
    }

    public ASN1ObjectID algorithmOID() {
	return getAlgID().getOID();
    }

    @Override
	public void setPublicKey(PublicKey key) throws InvalidKeyException {
	if(key instanceof RSAPublicKey)
	    this.publicKey = (RSAPublicKey) key;
	else
	    throw new InvalidKeyException();
    }

    @Override
	public void setPrivateKey(PrivateKey key) throws InvalidKeyException {
	if(key instanceof RSAPrivateKey)
	    privateKey = (RSAPrivateKey) key;
	else
	    throw new InvalidKeyException();
    }

    /**
     * Set a precomputed hash (the DER encoding of a DigestInfo) to sign,
     * or to verify the signature against.
     *
     * If the document has been set, it is cleared.
     */
    @Override
	public void setHash(byte[] argHash) { hash = argHash; document = null; }

    @Override
	public void setRandomBitsSource(RandomBitsSource rbs) {
	this.rbs = rbs;
    }

    @Override
	public boolean verify() throws AuthenticationException {
	try {
	    byte[] calcDigest, decryptedSignature;
	    Cipher cipher;
	    cipher = Cipher.getInstance(AlgID.rsaEncryption, publicKey);
	    // With a precomputed hash, the whole decrypted block is compared to it byte for byte, so
	    // the hash must be a full DigestInfo encoding rather than a bare digest.
	    if(hash != null) {
		// Signature against a DER-encoded DigestInfo, rather than
		// a digest.
		calcDigest = hash;
		decryptedSignature = cipher.decrypt(getSigBytes());
	    } else {
		MessageDigest md = MessageDigest.getInstance(messageDigestAlgID);
		md.update(getDocument());
		md.computeCurrent();
		calcDigest = md.digestBits;

		decryptedSignature = cipher.decrypt(getSigBytes());
		// Now the decrypted signature is _supposed_ to be
		// a DER-encoded DigestInfo object
		UnsyncByteArrayInputStream in = new UnsyncByteArrayInputStream(decryptedSignature);
		// The decrypted block is parsed as a DigestInfo. A digest algorithm other than the
		// configured one ends verification with an exception rather than a false result.
		DigestInfo digestInfo = new DigestInfo(in);
		if(! digestInfo.getDigestAlgID().equals(messageDigestAlgID))
		    throw new AuthenticationException("Signature has unexpected MD type");
		decryptedSignature = digestInfo.getDigest();
	    }
	    // The cipher is erased once decryption is done; the comparison below needs only the two
	    // byte arrays.
	    cipher.erase();

	    boolean result = Utils.areEqual(calcDigest, decryptedSignature);
	    // For a document-based check this comparison is final. Only a failed comparison against a
	    // precomputed hash goes on to the field-by-field check below.
	    if(result || hash == null)
		return result;
	    // Two encodings may differ in bytes yet carry the same contents, so both are parsed and
	    // their algorithm identifiers and digests compared. An encoding that fails to parse counts
	    // as a mismatch.
	    try {
		// Fall back to comparing the digests inside both
		// DigestInfo encodings.
		DigestInfo calcDigestInfo, decryptDigestInfo;
		calcDigestInfo = new DigestInfo(new UnsyncByteArrayInputStream(hash));
		decryptDigestInfo = new DigestInfo(new UnsyncByteArrayInputStream(decryptedSignature));
		if(! calcDigestInfo.getDigestAlgID().equals(decryptDigestInfo.getDigestAlgID()))
		    return false;
		return Utils.areEqual(calcDigestInfo.getDigest(), decryptDigestInfo.getDigest());
	    } catch(IOException e) {
		return false;
	    }
	} catch(AlgorithmIdentifierException e) {
	    throw new AuthenticationException(e.toString());
	} catch(ClassCastException e) {
	    throw new AuthenticationException(e.toString());
	} catch(CipherException e) {
	    throw new AuthenticationException(e.toString());
	} catch(InvalidKeyException e) {
	    throw new AuthenticationException(e.toString());
	} catch(IOException e) {
	    throw new AuthenticationException(e.toString());
	}
    }

    @Override
	public byte[] sign() throws SignatureException {
	try {
	    byte[] d;
	    d = null;
	    // hash takes priority over the document; setHash clears the document, so only one of the
	    // two is the signing input.
	    if(hash != null) {
		// A pre-computed hash is expected to be a DER-encoded DigestInfo.
		d = hash;
	    } else {
		MessageDigest md = MessageDigest.getInstance(messageDigestAlgID);
		md.computeDigest(getDocument());

		// DigestInfo is ASN1 sequence: { algorithm, message digest }.
		DigestInfo di = new DigestInfo(md.getAlgID(), md.digestBits);
		d = Utils.toBytes(di);
	    }

	    Cipher rsa = Cipher.getInstance(AlgID.rsaEncryption, privateKey);
	    // The random source held by this object goes to the cipher as it stands, even when it was
	    // never set.
	    rsa.setRandomBitsSource(rbs);
	    setSigBytes(rsa.encrypt(d));
	    rsa.erase();
	} catch(AlgorithmIdentifierException e) {
	    throw new SignatureException(e.toString());
	} catch(CipherException e) {
	    throw new SignatureException(e.toString());
	} catch(InvalidKeyException e) {
	    throw new SignatureException(e.toString());
	}
	// Returns the stored signature bytes, the same value getSigBytes gives afterwards.
	return getSigBytes();
    }

    private RSAPublicKey publicKey;
    private RSAPrivateKey privateKey;
    private AlgorithmIdentifier messageDigestAlgID;
    /**
     * When non-null, this precomputed DER DigestInfo replaces hashing of the document in both sign
     * and verify.
     */
    private byte[] hash = null;

    /**
     * Shared default digest identifier for constructors that take no digest argument.
     */
    private static AlgorithmIdentifier defaultAlgID = AlgID.md5;
    private RandomBitsSource rbs;
}
