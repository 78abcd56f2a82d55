package com.ixvetro.crypto.cryptoki;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

/**
 * The RSA public key of a key pair on a PKCS#11 token, named like CkiPrivateKey by its label:
 * the contents (the SubjectPublicKeyInfo's key bits) are the label as a UTF8String, under the
 * identifier OIDManager.cryptokiPublicKey. The key is that of the certificate the token keeps
 * under the label; the operations with it run on the token.
 */
public class CkiPublicKey implements PublicKey {

    private String label;

    /**
     * Taken from the certificate in initialize; null before that and after erase.
     */
    private java.security.PublicKey tokenKey;

    /**
     * Creates an empty key; initialize or input names the token object.
     */
    public CkiPublicKey() {}

    /**
     * Names the token object. The label must name a key pair on the token.
     *
     * @param algId OIDManager.cryptokiPublicKey
     * @param key the label as an ASN1String
     * @exception AlgorithmIdentifierException if algId is another identifier
     * @exception InvalidInputException if key is no string, the token cannot be reached or holds
     * no key with that label
     */
    public void initialize(AlgorithmIdentifier algId, ASN1Object key)
	throws AlgorithmIdentifierException, InvalidInputException {
	if (!algId.getOID().equals(OIDManager.cryptokiPublicKey.getOID()))
	    throw new AlgorithmIdentifierException("Not a cryptoki public key: " + algId.getOID());
	if (!(key instanceof ASN1String))
	    throw new InvalidInputException("A cryptoki key is named by a string");
	label = ((ASN1String) key).getValue();
	try {
	    // The public key comes from the certificate under the label, read from a freshly loaded
	    // key store, not from a key entry.
	    Certificate c = CkiPrivateKey.token().getCertificate(label);
	    if (c == null)
		throw new InvalidInputException("No key labelled " + label + " on the token");
	    // Kept as it is; every later operation uses this object without going back to the token.
	    tokenKey = c.getPublicKey();
	} catch (KeyStoreException e) {
	    throw new InvalidInputException(e);
	}
    }

    /**
     * The public key stored on the token for the label.
     */
    java.security.PublicKey tokenKey() {
	return tokenKey;
    }

    /**
     * Returns OIDManager.cryptokiPublicKey.
     */
    public AlgorithmIdentifier getAlgID() {
	return OIDManager.cryptokiPublicKey;
    }

    /**
     * The label of the token object as a UTF8String.
     */
    public ASN1Object getContents() {
	return new ASN1String(label, ASN1.UTF8STRING);
    }

    public String getAlgorithm() {
	return "RSA";
    }

    /**
     * This is an X.509 SubjectPublicKeyInfo naming the token object.
     */
    public String getFormat() {
	return "X.509";
    }

    public byte[] getEncoded() {
	// The encoding carries only the label, never the modulus or exponent.
	return Utils.toBytes(this);
    }

    public int getBitLength() {
	// 0 before initialize and after erase. Otherwise the stored key must be RSA, as the cast
	// requires.
	if (tokenKey == null) return 0;
	return ((java.security.interfaces.RSAPublicKey) tokenKey).getModulus().bitLength();
    }

    /**
     * Forgets the reference; the object on the token is left as it is.
     */
    public void erase() {
	label = null;
	tokenKey = null;
    }

    public Object clone() {
	CkiPublicKey k = new CkiPublicKey();
	k.label = label;
	// Shares the JDK key object with this key.
	k.tokenKey = tokenKey;
	return k;
    }

    /**
     * Reads a SubjectPublicKeyInfo carrying cryptokiPublicKey.
     */
    public void input(InputStream in) throws IOException {
	PublicKey k = CryptoUtils.inputSPKI(in);
	if (!(k instanceof CkiPublicKey))
	    throw new InvalidInputException("Not a cryptoki public key");
	label = ((CkiPublicKey) k).label;
	// Takes the label and key object that the parsed key found on the token.
	tokenKey = ((CkiPublicKey) k).tokenKey;
    }

    public void output(OutputStream out) throws IOException {
	CryptoUtils.subjectPublicKeyInfo(this).output(out);
    }

    public int length() {
	return CryptoUtils.subjectPublicKeyInfo(this).length();
    }
}
