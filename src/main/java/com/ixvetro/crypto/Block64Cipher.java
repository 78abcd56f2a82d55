package com.ixvetro.crypto;

import com.ixvetro.utils.CryptoUtils;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Common part of the 64-bit block ciphers DES, DES_EDE, RC2 and Blowfish, set up as AES is:
 * the object ID selects ECB or CBC, a CBC identifier carries the IV (or a random one is drawn,
 * with PKCS#5 padding), and every key change rebuilds the key schedule. BlockCipher does the
 * chaining and padding; the single-block work is a JDK cipher installed by setJDKKey, unless a
 * subclass overrides encryptBlock and decryptBlock.
 */
abstract class Block64Cipher extends BlockCipher {

    /**
     * Null until the first setJDKKey and again after erase; jdkBlock then throws "No key has been
     * set".
     */
    private javax.crypto.Cipher enc;

    private javax.crypto.Cipher dec;

    Block64Cipher() {
        // A 64-bit block is 8 bytes; IVs and JDK block calls use this size.
        super(8);
    }

    /**
     * Returns the ECB identifier, or null if the algorithm has none.
     */
    abstract AlgorithmIdentifier ecbID();

    /**
     * Returns the CBC identifier.
     */
    abstract AlgorithmIdentifier cbcID();

    /**
     * Checks the key length and builds the key schedule from the key bytes.
     */
    abstract void setKeyMaterial(byte[] key) throws InvalidKeyException;

    /**
     * Reads the parameters of a CBC identifier and returns its IV, or null if it has none.
     */
    byte[] readParameters(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
        // Default takes the IV from the identifier; subclasses whose CBC parameters differ
        // override this.
        return CryptoUtils.getIV(algID);
    }

    /**
     * Returns the CBC identifier with the current IV.
     */
    AlgorithmIdentifier cbcAlgID() {
        return new CBCAlgorithmIdentifier(cbcID(), getIV());
    }

    /**
     * Makes one-block JDK ciphers (ECB, no padding) of the named algorithm with this key.
     */
    final void setJDKKey(String algorithm, byte[] key, AlgorithmParameterSpec spec) throws InvalidKeyException {
        try {
            if (enc == null) {
                // Created once and reinitialised on each key change. ECB/NoPadding makes each
                // doFinal map exactly one block, leaving chaining and padding to BlockCipher.
                enc = javax.crypto.Cipher.getInstance(algorithm + "/ECB/NoPadding");
                dec = javax.crypto.Cipher.getInstance(algorithm + "/ECB/NoPadding");
            }
            SecretKeySpec k = new SecretKeySpec(key, algorithm);
            enc.init(javax.crypto.Cipher.ENCRYPT_MODE, k, spec);
            dec.init(javax.crypto.Cipher.DECRYPT_MODE, k, spec);
        } catch (GeneralSecurityException ex) {
            // Provider failures, such as an unsupported algorithm or a rejected key, all surface
            // as InvalidKeyException.
            throw new InvalidKeyException(ex.getMessage());
        }
    }

    /**
     * Returns the ECB identifier in ECB mode, else the CBC identifier with the current IV.
     */
    @Override
    public AlgorithmIdentifier getAlgID() {
        return (mode == ECB) ? ecbID() : cbcAlgID();
    }

    /**
     * Selects the mode from the object ID. A CBC identifier sets its IV, or keeps the current
     * IV, or draws a random one, and sets PKCS#5 padding. A key already set is kept.
     */
    @Override
    public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
        // ecbID may be null, and then only the CBC identifier matches. Only object IDs are
        // compared, so ECB parameters are ignored.
        if ((ecbID() != null) && algID.getOID().equals(ecbID().getOID())) {
            mode = ECB;
        } else if (algID.getOID().equals(cbcID().getOID())) {
            try {
                initCBC(readParameters(algID));
            } catch (CipherException ex) {
                throw new AlgorithmIdentifierException(ex.getMessage());
            }
        } else {
            throw new AlgorithmIdentifierException("Unknown (or unsupported) algorithm identifier " + algID + " for "
                    + getClass().getName());
        }
        // Drops pending operation state and the chaining block, so the next operation starts fresh
        // in the selected mode.
        releaseOp();
        resetLastCipherBlock();
    }

    private void initCBC(byte[] iv) throws CipherException {
        mode = CBC;
        if (iv == null) {
            // No IV in the identifier: keep the current one. initialize clears it first, so there
            // a fresh random IV is drawn instead.
            iv = getIV();
        }
        if (iv == null) {
            iv = getRBS().randomBytes(new byte[blockSize]);
        }
        setIV(iv);
        // CBC always sets PKCS#5 here; initialize overwrites it afterwards with the padding it was
        // given.
        paddingID = Padding.PKCS5;
    }

    /**
     * Sets up the algorithm and key; the padding is Padding.NONE, even in CBC mode.
     */
    @Override
    public void initialize(AlgorithmIdentifier algID, Key key) throws AlgorithmIdentifierException, InvalidKeyException,
            CipherException {
        // Padding.NONE overrides the PKCS#5 that setAlgID picks for CBC; use the three-argument
        // form to choose padding.
        initialize(algID, symmetric(key), Padding.NONE);
    }

    /**
     * Sets up the algorithm, key and padding. The IV is the identifier's, or a random one.
     */
    @Override
    public void initialize(AlgorithmIdentifier algID, SymmetricKey key, Padding.ID paddingID)
            throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
        if (key == null) {
            throw new InvalidKeyException("Key cannot be null");
        }
        if (paddingID == null) {
            throw new CipherException("The paddingID parameter cannot be null");
        }
        // Clearing the IV keeps a parameterless CBC identifier from reusing an IV left over from
        // earlier use.
        rbs = null;
        setIV(null);
        // Order matters: setAlgID sets mode, IV and padding, the key schedule follows, and the
        // padding set last overrides the one setAlgID chose.
        setAlgID(algID);
        setKeyMaterial(key.getBytes());
        super.setKey(key);
        releaseOp();
        this.paddingID = paddingID;
    }

    private static SymmetricKey symmetric(Key key) throws InvalidKeyException {
        if (!(key instanceof SymmetricKey)) {
            throw new InvalidKeyException("The key is not an instance of SymmetricKey");
        }
        return (SymmetricKey) key;
    }

    /**
     * Sets the key for both directions and rebuilds the key schedule.
     */
    @Override
    public void setKey(SymmetricKey key) throws InvalidKeyException {
        // The schedule is built before the key is stored, so a key of wrong length throws before
        // the stored key changes.
        setKeyMaterial(symmetric(key).getBytes());
        super.setKey(key);
        resetLastCipherBlock();
    }

    /**
     * Sets the key and rebuilds the key schedule.
     */
    @Override
    public void setEncryptionKey(Key key) throws InvalidKeyException {
        // One schedule serves both directions, so setting the encryption key also changes what
        // decryption uses.
        setKeyMaterial(symmetric(key).getBytes());
        super.setEncryptionKey(key);
        resetLastCipherBlock();
    }

    /**
     * Sets the key and rebuilds the key schedule.
     */
    @Override
    public void setDecryptionKey(Key key) throws InvalidKeyException {
        setKeyMaterial(symmetric(key).getBytes());
        super.setDecryptionKey(key);
        resetLastCipherBlock();
    }

    /**
     * Switches between ECB and CBC; switching to CBC sets PKCS#5 padding and keeps the IV, or
     * draws a random one.
     */
    @Override
    public void setMode(int mode) {
        // Requesting the current mode changes nothing but still resets pending state below.
        if (mode != getMode()) {
            if (mode == ECB) {
                this.mode = ECB;
            } else if (mode == CBC) {
                try {
                    // setMode cannot throw checked exceptions, so a CipherException from initCBC
                    // becomes IllegalStateException.
                    initCBC(null);
                } catch (CipherException ex) {
                    throw new IllegalStateException(ex.toString());
                }
            } else {
                throw new IllegalArgumentException("The value, " + mode + ", is not recognized as a valid block mode");
            }
        }
        releaseOp();
        resetLastCipherBlock();
    }

    /**
     * Encrypts one block.
     */
    @Override
    public void encryptOp(byte[] in, int inOffset, byte[] out, int outOffset) throws CipherException {
        assertEncryption();
        encryptBlock(in, inOffset, out, outOffset);
    }

    /**
     * Decrypts one block.
     */
    @Override
    public void decryptOp(byte[] in, int inOffset, byte[] out, int outOffset) throws CipherException {
        assertDecryption();
        decryptBlock(in, inOffset, out, outOffset);
    }

    @Override
    protected void encryptBlock(byte[] data, int offset, byte[] out, int outOffset) throws CipherException {
        // Subclasses with their own key schedule, such as Blowfish, override these; the others
        // rely on setJDKKey having been called.
        jdkBlock(enc, data, offset, out, outOffset);
    }

    @Override
    protected void decryptBlock(byte[] data, int offset, byte[] out, int outOffset) throws CipherException {
        jdkBlock(dec, data, offset, out, outOffset);
    }

    private void jdkBlock(javax.crypto.Cipher c, byte[] data, int offset, byte[] out, int outOffset) throws CipherException {
        if (c == null) {
            throw new CipherException("No key has been set");
        }
        try {
            // Reads exactly blockSize bytes from offset, so the caller must supply a full block.
            c.doFinal(data, offset, blockSize, out, outOffset);
        } catch (GeneralSecurityException ex) {
            throw new CipherException(ex.toString());
        }
    }

    /**
     * Erases the keys and drops the key schedule.
     */
    @Override
    public void erase() {
        super.erase();
        // Later block operations throw until a key is set again; the next setJDKKey creates new
        // JDK ciphers.
        enc = null;
        dec = null;
    }
}
