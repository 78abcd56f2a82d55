package com.ixvetro.crypto;

/**
 * DES (FIPS 46-3) in ECB mode (AlgID.desECB) or CBC mode (AlgID.desCBC), with 8-byte keys
 * whose parity bits are ignored.
 */
public final class DES extends Block64Cipher {

    /**
     * Creates a DES cipher in ECB mode without a key.
     */
    public DES() {
        super();
    }

    AlgorithmIdentifier ecbID() {
        return AlgID.desECB;
    }

    AlgorithmIdentifier cbcID() {
        return AlgID.desCBC;
    }

    void setKeyMaterial(byte[] key) throws InvalidKeyException {
        // Only the length is checked here; the JDK cipher does the block work.
        if (key.length != 8) {
            throw new InvalidKeyException("A DES key is 8 bytes long, not " + key.length);
        }
        setJDKKey("DES", key, null);
    }
}
