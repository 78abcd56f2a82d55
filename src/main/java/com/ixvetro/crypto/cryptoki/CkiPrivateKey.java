package com.ixvetro.crypto.cryptoki;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.Certificate;

/**
 * An RSA private key that stays on a PKCS#11 token. The key holds only the label of the token
 * object: its contents (the PrivateKeyInfo's privateKey) are that label as a UTF8String, under
 * the identifier OIDManager.cryptokiPrivateKey.
 * <p>
 * The token is reached through the JDK's SunPKCS11 provider, set up from two system properties:
 * <tt>com.ixvetro.cryptoki.config</tt> holds the SunPKCS11 configuration (library and slot),
 * either a file name or the configuration text itself after "--", and
 * <tt>com.ixvetro.cryptoki.pin</tt> the user PIN. The label is the alias under which the
 * provider's PKCS11 key store lists the key, that is the label of the certificate stored with
 * it on the token.
 */
public class CkiPrivateKey implements PrivateKey {

    /**
     * System property holding the SunPKCS11 configuration, a file name or "--" and the text.
     */
    static final String CONFIG_PROPERTY = "com.ixvetro.cryptoki.config";

    /**
     * System property holding the token's user PIN.
     */
    static final String PIN_PROPERTY = "com.ixvetro.cryptoki.pin";

    /**
     * The SunPKCS11 instance for the configured token, made on first use and kept.
     */
    private static Provider provider;

    /**
     * The key store alias; null before initialize or input and after erase.
     */
    private String label;

    /**
     * Filled in by tokenKey() from the certificate; 0 until then and after erase.
     */
    private int bitLength;

    /**
     * Found again from the label after deserialization.
     */
    private transient java.security.PrivateKey tokenKey;

    /**
     * Creates an empty key; initialize or input names the token object.
     */
    public CkiPrivateKey() {}

    /**
     * Names the token object. The label must name a private key on the token.
     *
     * @param algID OIDManager.cryptokiPrivateKey
     * @param key the label as an ASN1String
     * @exception AlgorithmIdentifierException if algID is another identifier
     * @exception InvalidInputException if key is no string, the token cannot be reached or holds
     * no private key with that label
     */
    public void initialize(AlgorithmIdentifier algID, ASN1Object key)
	throws AlgorithmIdentifierException, InvalidInputException {
	if (!algID.getOID().equals(OIDManager.cryptokiPrivateKey.getOID()))
	    throw new AlgorithmIdentifierException("Not a cryptoki private key: " + algID.getOID());
	if (!(key instanceof ASN1String))
	    throw new InvalidInputException("A cryptoki key is named by a string");
	label = ((ASN1String) key).getValue();
	// Dropping the cached key forces a lookup for the new label. Calling tokenKey() here makes an
	// unknown label fail at once and sets bitLength.
	tokenKey = null;
	tokenKey();
    }

    /**
     * The token's key object for the label.
     */
    java.security.PrivateKey tokenKey() throws InvalidInputException {
	if (tokenKey == null) {
	    KeyStore ks = token();
	    try {
		// No per-entry password is passed; access rests on the login done when token() loaded the
		// store.
		java.security.Key k = ks.getKey(label, null);
		Certificate c = ks.getCertificate(label);
		// A certificate is required as well as the key, because the key length is read from it.
		if (!(k instanceof java.security.PrivateKey) || c == null)
		    throw new InvalidInputException("No private key labelled " + label + " on the token");
		// The certificate must carry an RSA public key, as this cast requires.
		bitLength = ((java.security.interfaces.RSAPublicKey) c.getPublicKey()).getModulus().bitLength();
		tokenKey = (java.security.PrivateKey) k;
	    } catch (GeneralSecurityException e) {
		throw new InvalidInputException(e);
	    }
	}
	return tokenKey;
    }

    /**
     * The SunPKCS11 provider configured by the config property.
     */
    static synchronized Provider provider() throws InvalidInputException {
	// Made once per JVM, so the config property is read only on the first successful call and
	// later changes are ignored. If configure fails, provider stays null and the next call tries
	// again.
	if (provider == null) {
	    String config = System.getProperty(CONFIG_PROPERTY);
	    if (config == null)
		throw new InvalidInputException(CONFIG_PROPERTY + " is not set");
	    try {
		// configure gives a new configured instance. It is kept here and passed explicitly
		// wherever the token is used.
		provider = Security.getProvider("SunPKCS11").configure(config);
	    } catch (ProviderException e) {
		throw new InvalidInputException(e);
	    }
	}
	return provider;
    }

    /**
     * The token's key store, read afresh (so objects added since are seen), logged in with the
     * PIN property.
     */
    static synchronized KeyStore token() throws InvalidInputException {
	Provider p = provider();
	// Unlike the config, the PIN is read on every call. If it is unset, null is passed to load.
	String pin = System.getProperty(PIN_PROPERTY);
	try {
	    // A new key store on each call, so labels added to the token since the last call are
	    // found.
	    KeyStore ks = KeyStore.getInstance("PKCS11", p);
	    ks.load(null, pin == null ? null : pin.toCharArray());
	    return ks;
	} catch (GeneralSecurityException e) {
	    throw new InvalidInputException(e);
	} catch (IOException e) {
	    throw new InvalidInputException(e);
	} catch (ProviderException e) {
	    throw new InvalidInputException(e);
	}
    }

    /**
     * Returns OIDManager.cryptokiPrivateKey.
     */
    public AlgorithmIdentifier getAlgID() {
	return OIDManager.cryptokiPrivateKey;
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
     * This is a PKCS#8 PrivateKeyInfo naming the token object.
     */
    public String getFormat() {
	return "PKCS#8";
    }

    public byte[] getEncoded() {
	// The encoding carries only the label, never key material.
	return Utils.toBytes(this);
    }

    /**
     * The modulus length, read from the certificate stored with the key.
     */
    public int getBitLength() {
	return bitLength;
    }

    /**
     * Forgets the reference; the object on the token is left as it is.
     */
    public void erase() {
	label = null;
	tokenKey = null;
	bitLength = 0;
    }

    public Object clone() {
	CkiPrivateKey k = new CkiPrivateKey();
	k.label = label;
	k.bitLength = bitLength;
	// The copy shares the token key reference; nothing on the token is copied.
	k.tokenKey = tokenKey;
	return k;
    }

    /**
     * Reads a PrivateKeyInfo carrying cryptokiPrivateKey.
     */
    public void input(InputStream in) throws IOException {
	PrivateKey k = CryptoUtils.inputPrivateKey(in);
	if (!(k instanceof CkiPrivateKey))
	    throw new InvalidInputException("Not a cryptoki private key");
	CkiPrivateKey c = (CkiPrivateKey) k;
	// Takes over what the parsed key found: its label, length and token reference.
	label = c.label;
	bitLength = c.bitLength;
	tokenKey = c.tokenKey;
    }

    public void output(OutputStream out) throws IOException {
	CryptoUtils.privateKeyInfo(this).output(out);
    }

    public int length() {
	return CryptoUtils.privateKeyInfo(this).length();
    }
}
