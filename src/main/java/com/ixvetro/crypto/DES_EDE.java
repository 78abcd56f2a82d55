package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 * Triple DES, E(K1) D(K2) E(K3), in ECB mode (AlgID.DES_EDE3_ECB) or CBC mode
 * (AlgID.DES_EDE3_CBC). Keys are 24 bytes (K1K2K3) or 16 bytes (K1K2, used as K1K2K1).
 */
public final class DES_EDE extends Block64Cipher {

    /**
     * Creates a triple DES cipher in ECB mode without a key.
     */
    public DES_EDE() {
        super();
    }

    AlgorithmIdentifier ecbID() {
        return AlgID.DES_EDE3_ECB;
    }

    AlgorithmIdentifier cbcID() {
        return AlgID.DES_EDE3_CBC;
    }

    void setKeyMaterial(byte[] key) throws InvalidKeyException {
        if (key.length == 24) {
            setJDKKey("DESede", key, null);
        } else if (key.length == 16) {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            // K1 also fills the third slot, so a 16-byte key K1K2 becomes K1K2K1.
            System.arraycopy(key, 0, k, 16, 8);
            setJDKKey("DESede", k, null);
            // The temporary copy is zeroed once the JDK ciphers have been initialised with it.
            Utils.setArray(k, (byte) 0);
        } else {
            throw new InvalidKeyException("A triple DES key is 16 or 24 bytes long, not " + key.length);
        }
    }
}
