package com.ixvetro.crypto;

/**
 * A public key and its private key, as made by a KeyPairGenerator.
 */
public final class KeyPair {

    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    /**
     * Holds the given public and private key.
     */
    public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
        // Both keys are stored as given, with no copying or null checks, and returned as the same
        // objects.
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /**
     * Returns the public key.
     */
    public PublicKey getPublic() {
        return publicKey;
    }

    /**
     * Returns the private key.
     */
    public PrivateKey getPrivate() {
        return privateKey;
    }
}
