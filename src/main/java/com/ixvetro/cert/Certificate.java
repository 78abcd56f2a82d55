package com.ixvetro.cert;

import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.PublicKey;

/**
 * Base class for X.509 Certificates
 *@see X509
 */
public abstract class Certificate {

    /**
     * Set only by subclasses; the getters return null until a subclass fills these in.
     */
    protected Entity holder;
    protected PublicKey key;

    /**
     * Protected, so instances exist only through concrete subclasses.
     */
    protected Certificate() {
    }
    
    /**
     * Verify this certificate
     * @return true if verified
     * @exception AuthenticationException Could not verify the certificate
     */
    public abstract boolean verify() throws AuthenticationException;
    
    /**
     * Get the public key contained in certificate
     * @return public key from certificate
     */
    public PublicKey getKey() {
        return key;
    }

    /**
     * Get the public key contained in certificate
     * @return public key from certificate
     */
    public PublicKey getPublicKey() {
        // Same field as getKey; the two accessors always agree.
        return key;
    }

    /**
     * Return entity to which this certificate was assigned
     * @return entity to which this certificate was assigned
     */
    public Entity getHolder() {
        return holder;
    }
}
