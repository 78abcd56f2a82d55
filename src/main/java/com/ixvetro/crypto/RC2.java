package com.ixvetro.crypto;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * RC2 (RFC 2268) in CBC mode (AlgID.RC2_CBC; there is no ECB identifier, but setMode can select
 * ECB). The effective key bits come from the RFC 2268 parameters of the identifier (see
 * RC2AlgorithmIdentifier); without parameters they are the key bits. Keys are 5 to 128 bytes.
 */
public final class RC2 extends Block64Cipher {

    /** Effective key bits from the identifier, 0 for the key bits. */
    private int effectiveBits;

    /** Bits of the current key, 0 without a key. */
    private int keyBits;

    /**
     * Creates an RC2 cipher in ECB mode without a key.
     */
    public RC2() {
        super();
    }

    AlgorithmIdentifier ecbID() {
        // RC2 has no ECB identifier, so callers get null.
        return null;
    }

    AlgorithmIdentifier cbcID() {
        return AlgID.RC2_CBC;
    }

    byte[] readParameters(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
        RC2AlgorithmIdentifier rc2 = (algID instanceof RC2AlgorithmIdentifier) ? (RC2AlgorithmIdentifier) algID
                : new RC2AlgorithmIdentifier(algID.getOID(), algID.getParameters());
        effectiveBits = rc2.getEffectiveKeyLength();
        // A key set earlier is loaded again so the new effective bits take effect.
        if (key != null) {
            try {
                setKeyMaterial(((SymmetricKey) key).getBytes());
            } catch (InvalidKeyException ex) {
                throw new AlgorithmIdentifierException(ex.getMessage());
            }
        }
        return rc2.getIV();
    }

    AlgorithmIdentifier cbcAlgID() {
        return new RC2AlgorithmIdentifier(effectiveBits(), getIV());
    }

    private int effectiveBits() {
        if (effectiveBits > 0) {
            return effectiveBits;
        }
        // With neither identifier bits nor a key, 128 is reported.
        return (keyBits > 0) ? keyBits : 128;
    }

    void setKeyMaterial(byte[] key) throws InvalidKeyException {
        int bits = key.length * 8;
        // Effective bits from the identifier win; otherwise the key length: a 16-byte key gives
        // 128.
        setJDKKey("RC2", key, new RC2ParameterSpec((effectiveBits > 0) ? effectiveBits : bits));
        // Recorded only after the JDK accepted the key.
        keyBits = bits;
    }
}
