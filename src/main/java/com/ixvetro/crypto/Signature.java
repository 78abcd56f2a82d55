package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.OIDManager;

/** Signature is a base class for all signature implementations. <p>
 *
 * Signature contains a set of static utility
 * methods to generate implementations of signatures for a variety of
 * different public key algorithms.
 */

public abstract class Signature {

    /**
     * Held by reference; getSigBytes returns a copy but setSigBytes stores the caller's array as
     * is.
     */
    protected byte []     signatureBytes;

    // pre-hash document
    protected byte [] document;
    
    protected Signature() {}

/**
 * Set the AlgorithmIdentifier for the Signature;
 * there are several internal algorithmIdentifiers
 * which might need to be "set" in some implementations of
 * <tt>Signature</tt>.
 *
 * @param algID The new AlgorithmIdentifier
 * @exception AlgorithmIdentifierException if the Signature implementation
 * needs to set some internal algorithm identifiers and it cannot
 * set them correctly.
 * @see com.ixvetro.crypto.AlgorithmIdentifier
 * @see com.ixvetro.crypto.AlgorithmIdentifierException
 */
    public abstract void                 setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException;

/**
 * The AlgorithmIdentifier for this Signature implementation.
 * @return An AlgorithmIdentifier that identifies the algorithm
 * used by the signature.
 * @see com.ixvetro.crypto.AlgorithmIdentifier
 */
    public abstract AlgorithmIdentifier  getAlgID();

/**
 * The AlgorithemIdentifier for this signature implementation's
 * private key algorithm.  This may be like the one returned by
 * <tt>getAlgID()</tt> if a raw encryption algorithm is used.
 *
 * @return A new AlgorithmIdentifier for this Signature
 * object's private key algorithm.
 * @see com.ixvetro.crypto.AlgorithmIdentifier
 * @see com.ixvetro.crypto.Signature#getAlgID()
 */
    public AlgorithmIdentifier  getDigestEncryptionAlgID() {
	// Subclasses that have a separate digest-encryption algorithm override this; the base class
	// always throws.
	throw new IllegalStateException("Method not valid for " + this.getClass().getName());
    }
    
/**
 * Get a Signature implementation for the given AlgorithmIdentifier.
 * @return A Signature object whose algorithm identifier has been set.
 * @exception AlgorithmIdentifierException If no Signature
 * can be instantiated for the AlgorithmIdentifier.
 * @see com.ixvetro.crypto.AlgorithmIdentifier
 */  
    public static Signature getInstance(AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException {

	// Picks the implementation class from the OID mapping registered under the "signature"
	// category.
	OIDManager om = OIDManager.getOIDManager();
	Class cl = om.getMapping(algID.getOID(), "signature");
	if (cl == null) {
	    throw new AlgorithmIdentifierException("No class found for " + algID.getOID());
	}

	Signature new_signature = null;
	try {
	    // The class needs an accessible no-argument constructor; each failure is rethrown as
	    // AlgorithmIdentifierException so callers see one exception type.
	    new_signature = (Signature) cl.newInstance();
	} catch (IllegalAccessException iae) {
	    throw new AlgorithmIdentifierException("Unable to instantiate "
						   + cl 
						   + ":" + iae.toString());
	} catch (InstantiationException ie) {
	    throw new AlgorithmIdentifierException("Unable to instantiate "
						   + cl 
						   + ":" + ie.toString());
	} catch (ClassCastException cce) {
	    throw new AlgorithmIdentifierException("Class does not implement Signature.");
	}
	// The instance is returned only after its algorithm identifier is set, so setAlgID failures
	// propagate to the caller.
	new_signature.setAlgID(algID);
	return new_signature;
    }
    
/** Get a Signature object that uses the specified private key
 *
 * @param key The private key used to sign
 * @exception SignatureException if the signature cannot be created with
 * this private key
 * @return A Signature object that can be used to sign a document.
 */
    public static Signature getInstance(PrivateKey key) throws SignatureException {

	OIDManager om = OIDManager.getOIDManager();

	ASN1ObjectID oid = key.getAlgID().getOID();
	// Private and public key lookups both use the "useSignature" category keyed by the key's own
	// algorithm OID.
	Class        cl = om.getMapping(oid, "useSignature");
	if (cl == null) {
	    throw new SignatureException("Cannot find a signature algorithm for this key with " + key.getAlgID().getOID());
	}

	try {
	    Signature new_sig = (Signature) cl.newInstance();
	    // A key the implementation rejects is reported as a SignatureException.
	    new_sig.setPrivateKey(key);
	    return new_sig;
	} catch (IllegalAccessException iae) {
	    throw new SignatureException("Unable to instantiate "
						   + cl 
						   + ":" + iae.toString());
	} catch (InstantiationException ie) {
	    throw new SignatureException("Unable to instantiate "
						   + cl 
						   + ":" + ie.toString());
	} catch (ClassCastException cce) {
	    throw new SignatureException(cce.toString());
	} catch (InvalidKeyException ike) {
	    throw new SignatureException(ike.toString());
	}
    }

/** Get a Signature object that uses the specified public key
 *
 * @param key The public key used to verify
 * @return A Signature object that can be used to verify a document.
 */    
    public static Signature getInstance(PublicKey key) throws AuthenticationException {

	OIDManager om = OIDManager.getOIDManager();

	ASN1ObjectID oid = key.getAlgID().getOID();
	Class        cl = om.getMapping(oid, "useSignature");
	if (cl == null) {
	    throw new AuthenticationException("Can not find a signature algorithm for this key with " + key.getAlgID().getOID());
	}

	try {
	    Signature new_sig = (Signature) cl.newInstance();
	    // A rejected public key is reported as an AuthenticationException, matching verify's
	    // exception type.
	    new_sig.setPublicKey(key);
	    return new_sig;
	} catch (IllegalAccessException iae) {
	    throw new AuthenticationException("Unable to instantiate "
						   + cl 
						   + ":" + iae.toString());
	} catch (InstantiationException ie) {
	    throw new AuthenticationException("Unable to instantiate "
						   + cl 
						   + ":" + ie.toString());
	} catch (ClassCastException cce) {
	    throw new AuthenticationException(cce.toString());
	} catch (InvalidKeyException ike) {
	    throw new AuthenticationException(ike.toString());
	}
    }
    

/** Set the public key. 
 *  The <tt>Signature</tt> object underlying
 *  this object must contain a public key in order to
 *  verify a signature.
 *
 * @param key The public key to be used in the signature verification.
 * @exception InvalidKeyException If the key cannot be used for the signature implementation.
 */
    public abstract void               setPublicKey(PublicKey key) throws InvalidKeyException;

/** Set the private key.
 * The <tt>Signature</tt> object underlying
 * this object must contain a private key in order to
 * obtain a signature.
 *
 * @param key The private key to be used for signing.
 * @exception InvalidKeyException If the key cannot be used for the signature implementation.
 */
    public abstract void              setPrivateKey(PrivateKey key) throws InvalidKeyException;

/** Set the random bits source.
 * If the object underlying <tt>Signature</tt> requires a random bits
 * source, this is used as the source.
 *
 * @param rbs A random bits source to be used in the object.
 */
    public       void              setRandomBitsSource(RandomBitsSource rbs) {}

/** Create the signature from the document
 *
 * Create a signature from the document. This method requires
 * a prior call to <tt>setDocument()</tt>
 * and a prior call to <tt>setPrivateKey()</tt>.
 *
 * @return The encoded signature as an array of bytes.
 * @exception SignatureException If signing does not complete
 */
    public abstract byte []            sign() throws SignatureException;

/** Verify the signature
 *
 * This method checks the signature against the document.  This
 * requires a prior call to either <tt>setBytes()</tt>
 * or <tt>setSigBytes()</tt>, a call to <tt>setDocument()</tt>,
 * and a prior call to <tt>setPublicKey()</tt>.
 *
 * @exception AuthenticationException If an error occurs during the validation
 *that was caused by some problem with the AlgorithmIdentifier
 * or an error with the Signature object such as forgotten initialization
 * @return A boolean: <tt>true</tt> if the signature is valid with respect to the
 * document and the public key, <tt>false</tt> otherwise.
 */
    public abstract boolean            verify() throws AuthenticationException;

/** Set the data that is to be signed. 
 * The document is expected to be encoded
 * prior to calling this method. Any previously set hash is cleared.
 * If a prehashed data is used then a better method to use
 * is <tt>setHash()</tt>.
 *
 * @param input The encoded document.
 * @see com.ixvetro.crypto.Signature#setHash(byte[])
 */
    public void   setDocument(byte [] input) {
        // Clears any earlier pre-hashed value so the new document, not a stale hash, is what gets
        // signed or checked.
        setHash(null);
        document = input;
    }

    public byte []   getDocument() {
        return document;
    }
    
/**
 * Get the signature.  This method calls getSigBytes() to
 * obtain the signature algorithm specific value as an array of
 * bytes. No formating of the signature is done here.
 * @return A copy of the array of bytes used in this
 * signature.
 * @see com.ixvetro.crypto.Signature#getSigBytes()
 */  
    public byte []              getBytes() {
        return getSigBytes();
    }

/**
 * Set the signature.  This method calls setSigBytes() to
 * set the signature algorithm specific value as an array of
 * bytes. No signature formating is done here.
 * @see com.ixvetro.crypto.Signature#setSigBytes(byte[])
 */
    public void                   setBytes(byte [] bytes) {
        setSigBytes(bytes);
    }

/**
 * Get a copy of the signature.
 * @return The reference to a copy of the array used in this
 * signature.
 */  
    public byte []              getSigBytes() {
        // Throws NullPointerException if no signature bytes have been set or produced.
        return signatureBytes.clone();
    }

/**
 * Set the signature bytes used in the signature verification.
 */  
    public void                   setSigBytes(byte [] bytes) {
        signatureBytes = bytes;
    }
    /**
     * Set up the hash value to be used. This method allows for
     * signing data that has been pre-hashed.
     *
     * @param hash - the hash value of the document.
     */
    public abstract   void      setHash(byte[] hash);

    /**
     * Produce a string that names the algorithm that is
     * used by the signature object.
     * This method should be implemented by all classes that
     * implement <tt>Signature</tt>.
     *
     * @return The name of the algorithm that is used by the underlying
     * signature.
     */
    public abstract String            algName();

};
