package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 * Key Agreement is a class for two or more parties to establish (jointly 
 * determine) a shared secret without explicitly communicating that secret.
 */
public abstract class KeyAgreement 
{

    /**
     * This is called by sub classes.
     */
    protected KeyAgreement()
    {
    }

    /**
     * Get an instance of this class for the specified algorithm ID.
     *
     */
    public static KeyAgreement getInstance(AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException
    {
	// The implementing class is looked up under "keyAgreement" for the OID and needs a public
	// no-argument constructor.
	Class c = OIDManager.getOIDManager().getMapping(algID.getOID(), "keyAgreement");
	if (c == null)
	    throw new AlgorithmIdentifierException("No class found for "+
						   algID.getOID());
	KeyAgreement ka;
	try {
	    ka =  (KeyAgreement)c.newInstance();
	} catch (IllegalAccessException e) {
	    throw new AlgorithmIdentifierException("Unable to instantiate "+
						   c+":"+e.toString());
	} catch (InstantiationException e) {
	    throw new AlgorithmIdentifierException("Unable to instantiate "+
						   c+":"+e.toString());
	} catch (ClassCastException e) {
	    throw new AlgorithmIdentifierException("Class does not implement KeyAgreement.");
	}
	// Applies the algorithm parameters right after construction. A rejection propagates as
	// AlgorithmIdentifierException.
	ka.setAlgID(algID);
	return ka;
    }

    /**
     * Get the key agreement algorithm to use with this private key.
     */
    public static KeyAgreement getInstance(PrivateKey priKey)
	throws KeyAgreementException
    {
	// The key's algorithm OID is looked up under "useKeyAgreement", a different mapping from the
	// algorithm-ID lookup.
	Class c = OIDManager.getOIDManager().getMapping(priKey.getAlgID().getOID(), 
							"useKeyAgreement");
	if (c == null) throw new KeyAgreementException("Cannot find a key agreement algorithm for this key with "+priKey.getAlgID().getOID());
	try {
	    KeyAgreement ka = (KeyAgreement)c.newInstance();
	    // The key is set inside the try, so an InvalidKeyException is rethrown as
	    // KeyAgreementException like the other failures.
	    ka.setPrivateKey(priKey);
	    return ka;
	} catch (IllegalAccessException e) {
	    throw new KeyAgreementException("Unable to instantiate "+
						   c+":"+e.toString());
	} catch (InstantiationException e) {
	    throw new KeyAgreementException("Unable to instantiate "+
						   c+":"+e.toString());
	} catch (ClassCastException e) {
	    throw new KeyAgreementException(e.toString());
	} catch (InvalidKeyException e) {
	    throw new KeyAgreementException(e.toString());
	}
    }

    /**
     * Get the key agreement algorithm to use with this public key.
     *
     */
    public static KeyAgreement getInstance(PublicKey pubKey)
	throws KeyAgreementException
    {
	Class c = OIDManager.getOIDManager().getMapping(pubKey.getAlgID().getOID(), 
							"useKeyAgreement");
	if (c == null) throw new KeyAgreementException("Can not find a keyAgreement "+
						       "algorithm for this key with "+
						       pubKey.getAlgID().getOID());
	try {
	    KeyAgreement ka = (KeyAgreement)c.newInstance();
	    // Same as the private-key case, but the instance is set up with the public key.
	    ka.setPublicKey(pubKey);
	    return ka;
	} catch (IllegalAccessException e) {
	    throw new KeyAgreementException("Unable to instantiate "+
						   c+":"+e.toString());
	} catch (InstantiationException e) {
	    throw new KeyAgreementException("Unable to instantiate "+
						   c+":"+e.toString());
	} catch (ClassCastException e) {
	    throw new KeyAgreementException(e.toString());
	} catch (InvalidKeyException e) {
	    throw new KeyAgreementException(e.toString());
	}
    }

    //
    // KeyAgreement methods
    //

    /** 
     * When a key agreement algorithm is selected by name, this method
     * specifies the parameters.
     */
    public abstract void setAlgID(AlgorithmIdentifier algID)
            throws AlgorithmIdentifierException;

    public abstract AlgorithmIdentifier getAlgID();

    /**
     * Specify our side of the key agreement. 
     */
    public abstract void setPrivateKey(PrivateKey priKey)
            throws InvalidKeyException;

    /**
     * Generate a shared secret.
     */
    public abstract byte[] generateSecret()
            throws KeyAgreementException;
    
    public abstract void setPublicKey(PublicKey pubKey)
            throws InvalidKeyException;

    public abstract PublicKey getPublicKey();

    public abstract String algName();
}
