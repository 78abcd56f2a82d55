/*
 * Base for key pair generators, created by algorithm name or by identifier. The identifier's
 * "keyPairGenerator" mapping in OIDManager gives the class, which is built through its no-argument
 * constructor and handed the identifier through setAlgID. Every lookup or construction failure is
 * rethrown as IllegalArgumentException. A caller then runs initialize with a size and a random
 * source before generateKeyPair.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 * Basic class for providing methods for generating key pairs.
 */
public abstract class KeyPairGenerator {

    /**
     * Random source for subclasses, set by setRandomBitsSource; initialize takes one as well.
     */
    protected RandomBitsSource rbs;

    protected KeyPairGenerator()
    {
    }

    public void setRandomBitsSource(RandomBitsSource rbs)
    {
	this.rbs = rbs;
    }

    /**
     * Initialize with the keysize and RandomBitsSource to use
     */
    public abstract void initialize(int size, RandomBitsSource rbs);

    public abstract void setAlgID(AlgorithmIdentifier algID)
            throws AlgorithmIdentifierException;

    /**
     * Once a KeyPairGenerator instance has been created and initialized
     * this method may be called to generate the key pair
     */
    public abstract KeyPair generateKeyPair();

    public abstract String getAlgorithm();

    public static KeyPairGenerator getInstance(String type)
	throws IllegalArgumentException
    {
	// Names must match exactly, so "rsa" or "DH" throws IllegalArgumentException.
	if (type.equals("RSA"))
	    return getInstance(AlgID.rsaEncryption);
	else if (type.equals("DSA"))
	    return getInstance(AlgID.dsa);
	else if (type.equals("DSAold"))
	    return getInstance(AlgID.dsaOld);
	else if (type.equals("Diffie-Hellman"))
	    return getInstance(AlgID.dh);
	else throw new IllegalArgumentException("Unrecognized key algorithm: "
						+type);
    }

    public static KeyPairGenerator getInstance(AlgorithmIdentifier algID)
	throws IllegalArgumentException
    {
	Class c = OIDManager.getOIDManager().getMapping(algID.getOID(), "keyPairGenerator");
	if (c == null)
	    throw new IllegalArgumentException("Can not find a key pair generator for this algorithm ID.");
	try {
	    KeyPairGenerator kpg = (KeyPairGenerator)(c.newInstance());
	    // setAlgID runs before the instance is returned, so a rejected identifier surfaces here.
	    kpg.setAlgID(algID);
	    return kpg;
	} catch (IllegalAccessException e) {
	    throw new IllegalArgumentException("Unable to access "+
						            c+":"+e.toString());
	} catch (InstantiationException e) {
	    throw new IllegalArgumentException("Unable to instantiate "+
							    c+":"+e.toString());
	} catch (ClassCastException e) {
	    throw new IllegalArgumentException(e.toString());
	} catch (AlgorithmIdentifierException e) {
	    throw new IllegalArgumentException(e.toString());
	}
    }
}
