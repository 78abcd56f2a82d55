package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.OIDManager;

/**
 * <tt>SymmetricKeyGenerator</tt> is a class that creates
 * <tt>SymmetricKey</tt>s.
 * A <tt>SymmetricKeyGenerator</tt> is created using
 * an <tt>AlgorithmIdentifier</tt>.
 */
public class SymmetricKeyGenerator {

    static protected final int	BLOWFISH_DEFAULT_LENGTH = 56;
    static protected final int	DES_DEFAULT_LENGTH = 8;
    static protected final int	DES_EDE3_DEFAULT_LENGTH = 24;
    static protected final int	ARCFOUR_DEFAULT_LENGTH = 16;
    static protected final int	RC2_DEFAULT_LENGTH = 16;

    protected AlgorithmIdentifier             algID;
    
    private   int                             length;

/**
 * Return an instance of a symmetric key generator
 * that will create keys using the algorithm and options passed in
 * the algorithm identifier.
 *
 * @param algId The algorithm that will be used along with any options
 * that might be available with the algorithm.
 * @exception IllegalArgumentException If the Algorithm is unknown
 * @return An initialised SymmetricKeyGenerator implementation.
 */    
    public static SymmetricKeyGenerator getInstance(AlgorithmIdentifier algId) throws IllegalArgumentException {

	OIDManager om = OIDManager.getOIDManager();
	Class cl = om.getMapping(algId.getOID(), "symmetricKeyGenerator");
	if (cl == null) {
	    throw new IllegalArgumentException("Can not find a symmetric key generator for this algorithm ID.");
	}

	try {
	    SymmetricKeyGenerator skg = (SymmetricKeyGenerator) cl.newInstance();
	    skg.setAlgID(algId);
	    return skg;
	} catch (IllegalAccessException iae) {
	    throw new IllegalArgumentException("Unable to access "
						   + cl 
						   + ":" + iae.toString());
	} catch (InstantiationException ie) {
	    throw new IllegalArgumentException("Unable to instantiate "
						   + cl 
						   + ":" + ie.toString());
	} catch (ClassCastException cce) {
	    throw new IllegalArgumentException(cce.toString());
	} catch (AlgorithmIdentifierException aide) {
	    throw new IllegalArgumentException(aide.toString());
	}
	
    }

/**
 * Set the algorithm that will be used to generate keys.
 * The algorithm indentifier will be a symmetric encryption
 * algorithm identifier (for example <tt>DES_EDE3_CBC</tt>).
 *
 * @exception AlgorithmIdentifierException If the algorithm identifier is incorrect.
 */ 
    public void setAlgID(AlgorithmIdentifier algId) throws AlgorithmIdentifierException {

        ASN1ObjectID oid = algId.getOID();

        if(oid.equals(AlgID.RC2_CBC.getOID())) {
	    int effectiveLength = 0;
            if(algId instanceof RC2AlgorithmIdentifier) {
                // The effective key length is in bits and converted to bytes, e.g. 128 bits gives
                // 16; 0 or a plain identifier falls back to 16.
                effectiveLength = ((RC2AlgorithmIdentifier) algId).getEffectiveKeyLength()/8;
            }
            length = (effectiveLength > 0) ? effectiveLength : RC2_DEFAULT_LENGTH;
        } else if(oid.equals(AlgID.desCBC.getOID()) || oid.equals(AlgID.desECB.getOID())) {
            length = DES_DEFAULT_LENGTH;
        } else if(oid.equals(AlgID.DES_EDE3_CBC.getOID()) || oid.equals(AlgID.DES_EDE3_ECB.getOID())) {
            length = DES_EDE3_DEFAULT_LENGTH;
        } else if(oid.equals(AlgID.blowfishECB.getOID()) || oid.equals(AlgID.blowfishCBC.getOID())) {
            // Blowfish keys default to 56 bytes, the 448 bits that Blowfish takes at most.
            length = BLOWFISH_DEFAULT_LENGTH;
        } else if (oid.equals(AlgID.RC4.getOID())) {
	    length = ARCFOUR_DEFAULT_LENGTH;
        } else if (oid.equals(AlgID.aes128_ECB.getOID()) ||
		   oid.equals(AlgID.aes128_CBC.getOID())) {
	    length = 16;
        } else if (oid.equals(AlgID.aes192_ECB.getOID()) ||
		   oid.equals(AlgID.aes192_CBC.getOID())) {
	    length = 24;
        } else if (oid.equals(AlgID.aes256_ECB.getOID()) ||
		   oid.equals(AlgID.aes256_CBC.getOID())) {
	    length = 32;
        } else {
	    // An unknown OID leaves both length and algID unchanged.
	    throw new AlgorithmIdentifierException("unknown symmetric key algorithm");
	}
        // Stored only after a length was chosen, so algID and length always match.
        algID = algId;
    }

/**
 * Get the algorithm identifier used in the key generator.
 *
 * @return A reference to the object that represents the algorithm ID
 */ 
    public AlgorithmIdentifier getAlgID() {
        return algID;
    }

/**
 * Generate the key using a specified input for the RandomBitsSource
 * and with a given key length.
 *
 * @param rbs The random bits source to use for the key generation
 * @param len the length of the key in bytes.
 * @return A reference to a newly generated key.
 */     
    public SymmetricKey generateKey(RandomBitsSource rbs,int len) {

        // A zero length gives an empty key; a negative length throws NegativeArraySizeException.
        byte [] bytes = new byte[len];
        // Throws NullPointerException if no algorithm identifier has been set.
        ASN1ObjectID oid = algID.getOID();

        if( oid.equals(AlgID.desCBC.getOID()) || oid.equals(AlgID.desECB.getOID())
	    || oid.equals(AlgID.DES_EDE3_CBC.getOID())
	    || oid.equals(AlgID.DES_EDE3_ECB.getOID())) {

            // retry until the DES key is not weak, semi-weak or possibly weak
            DESKey key;
            // Draws fresh random bytes each time until a key passes all three checks.
            while(true) {
                rbs.randomBytes(bytes);
                key = new DESKey(bytes, algID);
                // Parity is set before the weakness checks, so the key that is checked is the same
                // one returned.
                key.setParity(1);
                if((!key.isWeak()) && (!key.isSemiWeak()) && (!key.isPossiblyWeak())) {
                    break;
                }
            }
            return key;
        }

        rbs.randomBytes(bytes);
       	return new SymmetricKey(bytes,algID);
    }

/**
 * Generate the key using a specified input for the RandomBitsSource
 * and with the default key length for the algorithm.
 *
 * @param rbs The random bits source to use for the key generation
 * @return A reference to a newly generated key.
 */  
    public SymmetricKey generateKey(RandomBitsSource rbs) {
        // Uses the length chosen by setAlgID, e.g. 24 bytes for DES_EDE3.
        return generateKey(rbs,length);
    }

/**
 * Generate the key using the default random bits source
 * and with a given key length.
 *
 * @param keyLength the length of the key in bytes.
 * @return A reference to a newly generated key.
 * @see com.ixvetro.crypto.RandomBitsSource#getDefault()
 */  
    public SymmetricKey generateKey(int keyLength) {
        return generateKey(RandomBitsSource.getDefault(),keyLength);
    }

/**
 * Generate the key using the default random bits source
 * and with a default key length for the algorithm.
 *
 * @return A reference to a newly allocated key.
 */  
    public SymmetricKey generateKey() {
        return generateKey(RandomBitsSource.getDefault());
    }

    /**
     * Raw random bytes with no DES weakness or parity handling.
     */
    static byte [] genKey(RandomBitsSource rbs, int len) {
	byte [] bytes = new byte [len];
	rbs.randomBytes(bytes);
	return bytes;
    }
};
