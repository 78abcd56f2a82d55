package com.ixvetro.crypto;

import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * Class that represents a simple symmetric key.<p>
 *
 * The other key classes refine this class.
 */
public class SymmetricKey implements Key {

    private AlgorithmIdentifier algID;
    byte []                keyBytes;

    private String algorithm;

/** Create a new symmetric key with a set of bytes to represent
 * the key.
 *
 * @param bytes Array of bytes that represents the key.
 * @param algo Name of the algorithm to be used with the key
 */
    public SymmetricKey(byte[] bytes, String algo) {
        super();
        // The bytes are copied, so later changes to the caller's array do not alter the key.
        setBytes(bytes);
	algorithm = algo;
    }

/** Create a new symmetric key with a set of bytes to represent
 * the key.
 *
 * @param bytes Array of bytes that represents the key.
 * @param algo The algorithm identifier to be used with the key
 */
    public SymmetricKey(byte[] bytes, AlgorithmIdentifier algo) {
        super();
        setBytes(bytes);
        algID = algo;
    }

/** Create a new symmetric key with a set of bytes to represent
 * the key.
 *
 * @param bytes Array of bytes that represents the key.
 */
    public SymmetricKey(byte[] bytes) {
        // The cast picks the AlgorithmIdentifier constructor, leaving both algID and the algorithm
        // name null.
        this(bytes,(AlgorithmIdentifier) null);
    }

/** Create a new symmetric key.
 */
    public SymmetricKey() {
        // An empty key of size 0 and bit length 0.
        this(new byte[0]);
    }

    /**
     * Get the algorithm for the key. this is the <EM>primary</EM> algorithm that is to be used
     * with the key.
     *
     * @return The algorithm the key is intended for.
     */
    public String getAlgorithm() { return algorithm; }
    
/** Get the algorithm identifier for this
 * key.
 * @return the algorithm identifier for this key.
 * @see com.ixvetro.crypto.AlgorithmIdentifier
 */
    public AlgorithmIdentifier getAlgID() {
        return algID;
    }

/**
 * Set the algorithm identifier.
 *
 * @param algID The algorithm identifier for this key.
 * @see com.ixvetro.crypto.AlgorithmIdentifier
 */
    public void  setAlgID(AlgorithmIdentifier algID) {
        this.algID = algID;
    }

    
/**
 * Get the size, in bytes, of this key.
 *
 * @return the size, in bytes, of this key.
 */
    public int    keySize() {
        return keyBytes.length;
    }

/**
 * Set the bytes that make up the key.
 * @param bytes New bytes for the symmetric key
 */
    public void  setBytes(byte [] bytes) {
        keyBytes = new byte[bytes.length];
        System.arraycopy(bytes,0,keyBytes,0,bytes.length);
    }

/**
 * Get the key as an array of bytes.
 *
 * @return The array that holds the value of this key.
 */
    public byte [] getBytes() {
	// Returns the internal array itself; writing to it changes the key.
	return keyBytes;
    }

    public byte [ ] getEncoded() {
	return getBytes();
    }

    public int getBitLength() {

	if(keyBytes == null) {
	  return 0;
	}

	// Bit length is always eight times the byte count, e.g. 24 bytes give 192.
	return 8 * keyBytes.length;
    }

    public String getFormat() {
	return "RAW";
    }

/** Compare two keys for equality.
 * Two keys are equal if their key bytes are equal.
 *
 * @param kd <tt>Object</tt> to compare to this object.
 * @return <tt>true</tt> if <tt>kd</tt> is a <tt>SymmetricKey</tt>
 * with the same key bytes.
 */
    public boolean equals(Object kd) {

        if (this == kd) {
            return true;
        }
        if (kd == null) {
            return false;
        }
        if (kd instanceof SymmetricKey) {

            SymmetricKey key = (SymmetricKey) kd;

            // only the key bytes are compared, not the algorithm identifiers
            if (!Utils.areEqual(key.getBytes(),getBytes())) {
                return false;
            }

            return true;
        }
        return false;
    }

    public void erase() {
        // Zeroes the key bytes in place; the key keeps its length afterwards.
        Utils.setArray(keyBytes, (byte)0);
    }

    public void finalize() {
        // Runs erase when the object is collected so key bytes do not stay in memory.
        erase();
    }
    

/** <tt>String</tt> value for this <tt>SymmetricKey</tt>.  By
 * agreement in <tt>SymmetricKey</tt> the <tt>String</tt> representation
 * of the <tt>SymmetricKey</tt> is simply the hexadecimal output,
 * without spaces or newlines, of the key.
 *
 * @return The encoded key as a hex string.
 */    
    public String toString() {
        // Writes the raw key as hex, so the secret appears in any string output.
        return Utils.toHexString(getBytes());
    }

    public Object clone() {
        // Builds a fresh SymmetricKey, so a subclass's clone result is of this base type.
        SymmetricKey key = new SymmetricKey();
        try {
            if(algID != null) {
                // Copies the identifier by encoding it and parsing it back rather than sharing the
                // reference.
                key.algID = new AlgorithmIdentifier(Utils.toStream(this.algID));
            }
        } catch(IOException ioe) {
            throw new StreamableOutputException("Error writing algorithm identifier to stream");
        }
        if(keyBytes != null) {
            key.keyBytes=keyBytes.clone();
        }
	if(algorithm != null) {
	    key.algorithm = new String(algorithm);
	}
	return key;
    }
    
   
};
