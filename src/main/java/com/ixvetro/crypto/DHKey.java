package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Common base of the Diffie-Hellman public and private keys: holds the
 * domain parameters and answers the Key methods that depend only on them.
 *
 * @see DHPublicKey
 * @see DHPrivateKey
 */
public abstract class DHKey implements Key, ASN1Object {

    /**
     * The domain parameters of the key, or null if not yet set.
     */
    protected DHParams params;

    /**
     * Creates a key without parameters.
     */
    protected DHKey() {
    }

    /**
     * Creates a key with the given parameters.
     *
     * @param params the domain parameters.
     */
    protected DHKey(DHParams params) {
        // Stored as given; the key and the caller share the same DHParams object.
        this.params = params;
    }

    /**
     * Reads the key from a stream through the subclass's <code>input</code>.
     *
     * @param source the stream to read from.
     * @exception IOException if a read error occurs.
     */
    protected DHKey(InputStream source) throws IOException {
        // params stays null unless the subclass's input sets it.
        input(source);
    }

    /**
     * Reads the encoded key (SubjectPublicKeyInfo or PrivateKeyInfo).
     *
     * @param source the stream to read from.
     * @exception IOException if a read error occurs.
     */
    public abstract void input(InputStream source) throws IOException;

    /**
     * Returns the name of the algorithm.
     *
     * @return "DH".
     */
    public String getAlgorithm() {
        return "DH";
    }

    /**
     * Returns the encoded form of the key.
     */
    public byte[] getEncoded() {
        // Encoded afresh from this object on every call.
        return Utils.toBytes(this);
    }

    /**
     * Returns the bit length of the prime p, or 0 without parameters.
     */
    public int getBitLength() {
        // A key without parameters reports 0 rather than throwing.
        if (params == null || params.getP() == null)
            return 0;
        return params.getP().bitLength();
    }

    public abstract Object clone();
}
