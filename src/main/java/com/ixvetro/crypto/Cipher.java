package com.ixvetro.crypto;

import com.ixvetro.utils.IntConstant;
import com.ixvetro.utils.OIDManager;

/**
 * A base class which defines the basic functionality supported by symmetric encryption.
 */
public abstract class Cipher extends Coder {

    /**
     * {@link #getPadding()} returns NULL_PADDING when no padding is used
     */
    public static final int NULL_PADDING = 0;
    /**
     * {@link #getPadding()}returns PKCS5_PADDING when PKCS#5 padding is used.
     */
    public static final int PKCS5_PADDING = 1;
    /**
     * Represents a cipher that operates in ECB mode. In ECB mode, each block is encrypted without reference to any
     * other part of the input data. This property makes ECB mode potentially vulnerable to block exchange or playback.
     */
    public static final int ECB = 0;
    /**
     * Represents cipher operation in CBC mode.
     */
    public static final int CBC = 1;

    /**
     * Operating key. setKey makes key, encryptionKey and decryptionKey one object; each of the
     * other setters points key at the key it just set.
     */
    protected Key key;

    protected Key encryptionKey;

    protected Key decryptionKey;

    /**
     * Direction latch. It is null until the first encrypt or decrypt fixes it, and releaseOp
     * clears it again.
     */
    private Op op;

    /**
     * ECB or CBC; setMode rejects other values.
     */
    protected int mode;

    /**
     * Only read by pad and unpad when getPaddingID() returns null, as in this base class.
     * BlockCipher keeps its own paddingID instead.
     */
    private int padding;

    protected RandomBitsSource rbs;

    /**
     * Returns a Cipher capable of using the algorithm identified by aid for encryption.
     *
     * @param aid AlgorithmIdentifier for the algorithm the Cipher should implement
     * @return a Cipher
     * @throws AlgorithmIdentifierException if AlgorithmIdentifier is not supported
     */
    public static Cipher getInstance(AlgorithmIdentifier aid) throws AlgorithmIdentifierException {
        OIDManager om = OIDManager.getOIDManager();
        // The class is looked up by OID under the "cipher" mapping.
        Class c = om.getMapping(aid.getOID(), "cipher");
        if (c == null) {
            throw new AlgorithmIdentifierException("No class found for " + aid.getOID());
        }
        Cipher result = instantiate(c);
        // This only records the algorithm; no key is set, so a key must be supplied before use.
        result.setAlgID(aid);
        return result;
    }

    /**
     * Returns a Cipher initialized to use algorithm and key provided.
     *
     * @param aid AlgorithmIdentifier for the Cipher's encryption algorithm.
     * @param key Key or KeyPair to use for encryption
     * @return a Cipher initialized to use the algorithm given by aid and the Key, key.
     * @throws AlgorithmIdentifierException if aid is not supported
     * @throws InvalidKeyException          if key is not type required by algorithm specified in aid or key is a
     *                                      null (empty) key.
     * @throws CipherException              Parameters specified in aid are specified ill.
     */
    public static Cipher getInstance(AlgorithmIdentifier aid, Key key) throws AlgorithmIdentifierException, InvalidKeyException,
            CipherException {
        OIDManager om = OIDManager.getOIDManager();
        Class c = om.getMapping(aid.getOID(), "cipher");
        if (c == null) {
            throw new AlgorithmIdentifierException("No class found for " + aid.getOID());
        }
        Cipher result = instantiate(c);
        result.initialize(aid, key);
        return result;
    }

    /**
     * Returns a SymmetricKey Cipher initialized with algorithm with parameters specified in algorithm identifier
     * initialized with SymmetricKey and padding method (Padding.ID).
     *
     * @param aid AlgorithmIdentifer for the Cipher's encryption algorithm.
     * @param key the key to use.
     * @param pad the padding method.
     * @return a Cipher initialized to use the algorithm given by aid with SymmetricKey and padding method (Padding.ID,
     * pad)
     * @throws AlgorithmIdentifierException if aid is not supported
     * @throws InvalidKeyException          if key is not type required by algorithm specified in aid or key is a
     *                                      null (empty) key.
     * @throws CipherException              if parameters specified in aid are specified ill.
     */
    public static Cipher getInstance(AlgorithmIdentifier aid, SymmetricKey key, Padding.ID pad) throws AlgorithmIdentifierException,
            InvalidKeyException, CipherException {
        OIDManager om = OIDManager.getOIDManager();
        Class c = om.getMapping(aid.getOID(), "cipher");
        if (c == null) {
            throw new AlgorithmIdentifierException("No class found for " + aid.getOID());
        }
        Cipher result = instantiate(c);
        result.initialize(aid, key, pad);
        return result;
    }

    /**
     * Returns a Cipher capable of using the algorithm specified in the PrivateKey for decryption.
     *
     * @param key PrivateKey for which to get a Cipher.
     * @return a Cipher initialized with PrivateKey.
     * @throws AlgorithmIdentifierException if key is not supported.
     * @throws InvalidKeyException          if key is not a valid private key (empty).
     */
    public static Cipher getInstance(PrivateKey key) throws AlgorithmIdentifierException, InvalidKeyException {
        AlgorithmIdentifier aid = key.getAlgID();
        OIDManager om = OIDManager.getOIDManager();
        Class c = om.getMapping(aid.getOID(), "cipher");
        if (c == null) {
            throw new AlgorithmIdentifierException("No class found for the " + "private key with " + "AlgorithmIdentifier: " + aid.getOID());
        }
        Cipher result = instantiate(c);
        try {
            // The CipherException is reported as AlgorithmIdentifierException so this overload
            // does not declare CipherException.
            result.initialize(aid, key);
        } catch (CipherException ex) {
            throw new AlgorithmIdentifierException(ex.getMessage());
        }
        return result;
    }

    /**
     * Returns a Cipher capable of using the algorithm specified in the PublicKey for encryption.
     *
     * @param key PublicKey for which to get a Cipher.
     * @return a Cipher initialized with PublicKey.
     * @throws AlgorithmIdentifierException if key can not be used to encrypt.
     * @throws InvalidKeyException          if key is not a valid public key.
     */
    public static Cipher getInstance(PublicKey key) throws AlgorithmIdentifierException, InvalidKeyException {
        AlgorithmIdentifier aid = key.getAlgID();
        OIDManager om = OIDManager.getOIDManager();
        Class c = om.getMapping(aid.getOID(), "cipher");
        if (c == null) {
            throw new AlgorithmIdentifierException("No class found for the " + "public key with " + "AlgorithmIdentifier: " + aid.getOID());
        }
        Cipher result = instantiate(c);
        try {
            result.initialize(aid, key);
        } catch (CipherException ex) {
            throw new AlgorithmIdentifierException(ex.getMessage());
        }
        return result;
    }

    protected Cipher() {
        // does nothing
    }

    /**
     * The mapped class needs an accessible no-argument constructor. A class that is not a Cipher
     * fails the cast and is reported as an AlgorithmIdentifierException.
     */
    private static Cipher instantiate(Class c) throws AlgorithmIdentifierException {
        try {
            return (Cipher) c.newInstance();
        } catch (IllegalAccessException ex) {
            throw new AlgorithmIdentifierException("Unable to instantiate " + c + ":" + ex.toString());
        } catch (InstantiationException ex) {
            throw new AlgorithmIdentifierException("Unable to instantiate " + c + ":" + ex.toString());
        } catch (ClassCastException ex) {
            throw new AlgorithmIdentifierException("Class does not implement Cipher.");
        }
    }

    public abstract void initialize(AlgorithmIdentifier algID, Key key) throws AlgorithmIdentifierException, InvalidKeyException,
            CipherException;

    /**
     * Prepares a Cipher for encryption or decryption specified by AlgorithmIdentifier, SymmetricKey, and padding
     * method. This base implementation always fails, because only block ciphers support it.
     *
     * @param aid AlgorithmIdentifier which identifies the encryption algorithm
     * @param key the SymmetricKey. This key should contain the Cipher's initial key (perhaps generated with a call to
     *            generateKey) or a key which has been derived from a shared secret using outside agreement or other key
     *            exchange protocols)
     * @throws AlgorithmIdentifierException if AlgorithmIdentifier (aid) is not supported.
     * @throws InvalidKeyException          if the key needed is invalid
     * @throws CipherException              if initialization fails
     */
    public void initialize(AlgorithmIdentifier aid, SymmetricKey key, Padding.ID pad) throws AlgorithmIdentifierException,
            InvalidKeyException, CipherException {
        // Non-block ciphers reject padding-aware initialization; BlockCipher makes this abstract.
        throw new AlgorithmIdentifierException("This Cipher instance is not a block Cipher");
    }

    public Key cloneKey() {
        // Requires a key to be set.
        return (Key) key.clone();
    }

    /**
     * Calls decrypt(data,0,data.length). This method works like described for {@link #encrypt(byte[])}.
     */
    public byte[] decrypt(byte[] data) throws CipherException {
        return decrypt(data, 0, data.length);
    }

    /**
     * Calls decrypt(data,0,data.length,unpad). This method works like encrypt(byte[], boolean).
     */
    public byte[] decrypt(byte[] data, boolean unpad) throws CipherException {
        return decrypt(data, 0, data.length, unpad);
    }

    /**
     * Decrypts the ciphertext in data from offset off. Returns the result in a byte array of exactly len bytes. The
     * decrypted data is not unpadded: Call {@link #unpad(byte[])} to unpad data or call the decrypt method which
     * returns an unpadded byte array.
     *
     * @param data   the ciphertext data to be decrypted.
     * @param offset the offset in data at which to being decryption.
     * @param len    the number of bytes of decrypted data returned.
     * @return the decrypted data
     * @throws CipherException if the decryption fails. Note that because padding is not removed, this exception is
     *                         <b>not</b> guaranteed to be thrown in the case of a decryption that uses an incorrect key.
     */
    public byte[] decrypt(byte[] data, int offset, int len) throws CipherException {
        // Never unpads, so a wrong key may go unnoticed here.
        return decrypt(data, offset, len, false);
    }

    /**
     * Decrypts the ciphertext in data from offset off. Returns the result in a byte array of exactly len bytes. The
     * <code>unpad</code> parameter controls whether padding is removed from the decrypted data: if it is equal to
     * <code>true</code>, padding is removed.
     *
     * @param data   the ciphertext data to be decrypted.
     * @param offset the offset in data at which to being decryption.
     * @param len    the number of bytes of decrypted data returned.
     * @return the decrypted (and possibly unpadded) data
     * @throws CipherException if the impropper length of data, incorrect algorithm supplied, or if padding specified is
     *                         incorrect.
     */
    public abstract byte[] decrypt(byte[] data, int offset, int len, boolean unpad) throws CipherException;

    public abstract void decrypt(byte[] data, int offset, int len, byte[] out, int outOffset) throws CipherException;

    /**
     * For internal use only. Implements the decryption operation. This method is the same as {@link #decrypt(byte[])}
     * without padding.
     */
    @Override
    public final byte[] decodeOp(byte[] in) throws CipherException {
        // Final and without unpadding, so stream users always get raw blocks of the input length.
        return decrypt(in);
    }

    /**
     * Calls encrypt(data,0,data.length). This method works like encrypt(byte[], int, int, boolean) with pad == false.
     */
    public byte[] encrypt(byte[] data) throws CipherException {
        return encrypt(data, 0, data.length);
    }

    /**
     * Calls encrypt(data,0,data.length,pad). This method works like encrypt(byte[], int, int, boolean).
     */
    public byte[] encrypt(byte[] data, boolean pad) throws CipherException {
        return encrypt(data, 0, data.length, pad);
    }

    /**
     * Encrypt data starting at offset and including count bytes. This method works just like encrypt(byte[], int, int,
     * boolean) with pad parameter set to false which indicates padding of the data is not required.
     *
     * @param data   data to be encrypted.
     * @param offset index in data at which data to be encrypted starts
     * @param count  number of bytes to be encrypted
     * @return encrypted data
     * @throws CipherException if problems with algorithm or input data
     */
    public byte[] encrypt(byte[] data, int offset, int count) throws CipherException {
        return encrypt(data, offset, count, false);
    }

    /**
     * Encrypt data starting at offset and including count bytes. The parameter, <code>paddingflag</code>, indicates
     * padding of the data is required.
     *
     * @param data        data to be encrypted.
     * @param offset      index in data at which data to be encrypted starts
     * @param count       number of bytes to be encrypted
     * @param paddingflag padding required, yes or no
     * @return encrypted data
     * @throws CipherException if problems with algorithm or input data
     */
    public abstract byte[] encrypt(byte[] data, int offset, int count, boolean paddingflag) throws CipherException;

    public abstract void encrypt(byte[] data, int offset, int len, byte[] out, int outOffset) throws CipherException;

    /**
     * Implements the encryption operation. This method is the same as {@link #encrypt(byte[])} without padding.
     */
    @Override
    public final byte[] encodeOp(byte[] in) throws CipherException {
        // Final and without padding, so the input must already be block aligned.
        return encrypt(in);
    }

    /**
     * Erases the keys of this cipher and resets the current operation.
     */
    public void erase() {
        // Keys are erased in place before the direction latch is cleared.
        eraseKeys();
        releaseOp();
    }

    /**
     * When one object is shared by all three fields it is erased several times.
     */
    final void eraseKeys() {
        if (key != null) {
            key.erase();
        }
        if (decryptionKey != null) {
            decryptionKey.erase();
        }
        if (encryptionKey != null) {
            encryptionKey.erase();
        }
    }

    /**
     * Returns the AlgorithmIdentifier for the cipher.
     */
    public abstract AlgorithmIdentifier getAlgID();

    /**
     * Returns encryption mode, see ECB and CBC.
     */
    public int getMode() {
        return mode;
    }

    public Padding.ID getPaddingID() {
        // A null result makes pad and unpad fall back to the int padding field.
        return null;

    }

    /**
     * Returns the size in bytes of the encryption block.
     */
    @Override
    public abstract int getBlockSize();

    RandomBitsSource getRBS() {
        if (rbs != null) {
            return rbs;
        }
        // Used when no source was given to setRandomBitsSource.
        return RandomBitsSource.getDefault();
    }

    /**
     * Returns the IV for this Cipher. This base implementation returns null.
     */
    public byte[] getIV() {
        return null;
    }

    protected final void releaseOp() {
        op = null;
    }

    /**
     * The first use fixes the direction. Encrypting after decrypting, or the reverse, fails until
     * a setter or erase calls releaseOp.
     */
    protected final void assertDecryption() throws CipherException {
        if (op == Op.DECRYPTION) {
            return;
        }
        if (op == null) {
            op = Op.DECRYPTION;
            return;
        }
        throw new CipherException("A Cipher may not be used for decryption after it has been "
                + "been used for encryption without being re-initialized");
    }

    protected final void assertEncryption() throws CipherException {
        if (op == Op.ENCRYPTION) {
            return;
        }
        if (op == null) {
            op = Op.ENCRYPTION;
            return;
        }
        throw new CipherException("A Cipher may not be used for encryption after it has been "
                + "been used for decryption without being re-initialized");
    }

    /**
     * Block size for this Cipher.
     */
    @Override
    public abstract int blockSize();

    /**
     * Decrypts data from in, starting at inOffset, into out, starting at outOffset.
     */
    public abstract void decryptOp(byte[] in, int inOffset, byte[] out, int outOffset) throws CipherException;

    public byte[] decryptOp(byte[] in) throws CipherException {
        // The output is the same length as the input.
        byte[] result = new byte[in.length];
        decryptOp(in, 0, result, 0);
        return result;
    }

    /**
     * Encrypts data from in, starting at inOffset, into out, starting at outOffset.
     */
    public abstract void encryptOp(byte[] in, int inOffset, byte[] out, int outOffset) throws CipherException;

    public byte[] encryptOp(byte[] in) throws CipherException {
        byte[] result = new byte[in.length];
        encryptOp(in, 0, result, 0);
        return result;
    }

    public byte[] pad(byte[] data) throws CipherException {
        int blockSize = getBlockSize();
        Padding.ID pid;

        // A non-null padding ID from a subclass takes precedence over the int padding field.
        if (getPaddingID() != null) {
            pid = getPaddingID();
        } else {
            if (padding == PKCS5_PADDING) {
                pid = Padding.PKCS5;
            } else if (padding == NULL_PADDING) {
                pid = Padding.NONE;
            } else {
                throw new CipherException("Unknown padding method requested: " + padding);
            }
        }
        // Uses the same PKCS#5 and no-padding rules as BlockCipher.
        return BlockCipher.pad(pid, blockSize, data, 0, data.length);
    }

    /**
     * Performs the unpadding of cipher text output. It is used to interpret decrypted
     * {@link #decrypt(byte[],int,int,boolean)}cipher text depends on the padding type in use.
     *
     * @param data padded cipher text
     * @return padded cipher text in plain text format
     * @throws CipherException if padding type is unkown or padded text doesn't match the standard
     */
    public byte[] unpad(byte[] data) throws CipherException {
        int blockSize = getBlockSize();
        Padding.ID pid;

        if (getPaddingID() != null) {
            pid = getPaddingID();
        } else {
            if (padding == PKCS5_PADDING) {
                pid = Padding.PKCS5;
            } else if (padding == NULL_PADDING) {
                pid = Padding.NONE;
            } else {
                throw new CipherException("Unknown padding method requested: " + padding);
            }
        }
        return BlockCipher.unpad(pid, blockSize, data);
    }

    public abstract void setAlgID(AlgorithmIdentifier aid) throws AlgorithmIdentifierException;

    /**
     * If the encryption and decryption keys are the same, and hence there is one SymmetricKey for the Cipher, getKey
     * returns the key for encryption and decryption of data. Changes made to the returned key have no effect on the
     * Cipher. Otherwise, returns null.
     */
    public SymmetricKey getKey() {
        // A key is returned only when both directions hold equal symmetric keys, as after setKey.
        // The returned key is a clone of the operating key.
        if (decryptionKey instanceof SymmetricKey && encryptionKey instanceof SymmetricKey && decryptionKey.equals(encryptionKey)) {
            return (SymmetricKey) cloneKey();
        } else {
            return null;
        }
    }

    /**
     * Used to initialize a Cipher to use the key as its operating key for both encryption and decryption. The key
     * becomes the Cipher's operating key.
     */
    public void setKey(SymmetricKey symmetricKey) throws InvalidKeyException {
        // The old keys are erased in place before being replaced.
        if (key != null) {
            key.erase();
        }
        if (decryptionKey != null) {
            decryptionKey.erase();
        }
        if (encryptionKey != null) {
            encryptionKey.erase();
        }
        if (symmetricKey != null) {
            // A clone is stored, so erasing it later does not affect the caller's object.
            this.key = (Key) symmetricKey.clone();
        } else {
            this.key = null;
        }
        // All three fields share one object, which keeps getKey's equality test true.
        this.encryptionKey = this.key;
        this.decryptionKey = this.key;
        releaseOp();
    }

    /**
     * Returns a copy of the encryption key, or null if no key is set. Changes made to the returned key have no effect
     * on the Cipher.
     */
    public Key getEncryptionKey() {
        if (encryptionKey != null) {
            return (Key) encryptionKey.clone();
        }
        return null;
    }

    /**
     * Sets a copy of the key as the encryption key, which also becomes the Cipher's operating key.
     *
     * @param key key to add.
     * @throws InvalidKeyException if the key can not be assigned
     */
    public void setEncryptionKey(Key key) throws InvalidKeyException {
        // A key shared with the decryption side is not erased, because erasing it would also wipe
        // the decryption key.
        if (encryptionKey != null && encryptionKey != decryptionKey) {
            encryptionKey.erase();
        }
        if (key != null) {
            encryptionKey = (Key) key.clone();
        } else {
            encryptionKey = null;
        }
        // The operating key follows whichever key was set most recently.
        this.key = encryptionKey;
        releaseOp();
    }

    /**
     * Returns a copy of the decryption key, or null if no key is set. Changes made to the returned key have no effect
     * on the Cipher.
     */
    public Key getDecryptionKey() {
        if (decryptionKey != null) {
            return (Key) decryptionKey.clone();
        }
        return null;
    }

    /**
     * Sets a copy of the key as the decryption key, which also becomes the Cipher's operating key.
     *
     * @param key key to add.
     * @throws InvalidKeyException if the key can not be assigned
     */
    public void setDecryptionKey(Key key) throws InvalidKeyException {
        // A key shared with the encryption side is not erased, for the same reason as in
        // setEncryptionKey.
        if (decryptionKey != null && decryptionKey != encryptionKey) {
            decryptionKey.erase();
        }
        if (key != null) {
            decryptionKey = (Key) key.clone();
        } else {
            decryptionKey = null;
        }
        this.key = decryptionKey;
        releaseOp();
    }

    /**
     * Returns padding value. See {@link #NULL_PADDING}and {@link #PKCS5_PADDING}
     *
     * @return padding value
     */
    public int getPadding() {
        return padding;
    }

    /**
     * Sets padding value. This method can be used to change padding modes after the key has been set. However, the
     * padding mode can only be set to values defined by this class; that is,
     * <dl>
     * <dt>setPadding(NULL_PADDING)</dt>
     * <dd>sets the cipher to use <B>no</B> padding</dd>
     * <dt>setPadding(PKCS5_PADDING)</dt>
     * <dd>sets the cipher to use PKCS#5 padding</dd>
     * </dl>
     *
     * @param newPadding new padding value
     */
    public void setPadding(int newPadding) {
        if (newPadding == Padding.NONE.getValue()) {
            // Only the int field changes here; BlockCipher overrides this to set its paddingID.
            padding = Padding.NONE.getValue();
        } else if (newPadding == Padding.PKCS5.getValue()) {
            padding = Padding.PKCS5.getValue();
        } else {
            throw new IllegalArgumentException("The value, " + newPadding + ", is not recognized " + "as a valid padding option.");
        }
        releaseOp();
    }

    public void setMode(int newMode) {
        if ((newMode == ECB) || (newMode == CBC)) {
            mode = newMode;
        } else {
            throw new IllegalArgumentException("The value, " + newMode + ", is not recognized " + "as a valid block mode");
        }
        // The CBC chain is not reset here; setIV or setPadding does that.
        releaseOp();
    }

    public void setRandomBitsSource(RandomBitsSource rbs) {
        this.rbs = rbs;
        releaseOp();
    }

    /**
     * Sets the IV for this Cipher. This base implementation ignores the IV and only resets the current operation.
     */
    public void setIV(byte[] iv) throws CipherException {
        // The IV is ignored; only the direction latch is cleared.
        releaseOp();
    }

    /**
     * Private constants that are compared by identity in assertEncryption and assertDecryption.
     */
    private static final class Op extends IntConstant {
        static final Op ENCRYPTION = new Op(0);
        static final Op DECRYPTION = new Op(1);

        private Op(int value) {
            super(value);
        }

        @Override
        public String toString() {
            switch (getValue()) {
                case 0:
                    return "ENCRYPTION";
                case 1:
                    return "DECRYPTION";
                default:
                    return "UNKNOWN OPERATION";
            }
        }
    }
}
