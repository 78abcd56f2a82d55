package com.ixvetro.crypto;

/**
 * This abstract class represents block cipher algorithms. In addition to implementing what is required for any Cipher,
 * it provides an implementation of PKCS#5 padding and of the ECB and CBC modes. It also defines the following additional methods:<BR>
 * The "decrypt(byte[] data, int dataOffset, int dataLength, byte[] out, int outOffset)" and
 * "encrypt(byte[] data, int dataOffset, int dataLength, byte[] out, int outOffset)" methods operate on an entire buffer, just like the
 * methods they overload from Cipher.<BR> A key method in BlockCipher is the "initialize(AlgorithmIdentifier algID,
 * SymmetricKey key, Padding.ID pID)" method. This method must be implemented by concrete subclasses.<BR> The
 * "getBlockSize()" method returns the size of blocks of data handled by the algorithm. Until a block size has been
 * set, this method returns zero.<BR>
 */
public abstract class BlockCipher extends Cipher {
    /**
     * Zero until a subclass sets it. The length checks in encrypt and decrypt divide by this
     * value, so it must be set before either is called.
     */
    protected int blockSize = 0;

    /**
     * A copy of the initialization vector given to setIV(). It is used by resetLastCipherBlock() to restart the CBC
     * chain.
     */
    protected byte[] iv;

    /**
     * Running CBC chaining value. It starts as a copy of the IV and is overwritten after every
     * block, so consecutive encrypt or decrypt calls continue one chain. It is null until setIV
     * gets a non-null IV.
     */
    private byte[] lastCipherBlock;

    /**
     * Used by the padding-aware encrypt and decrypt overloads and by Cipher.pad and unpad, which
     * read it through getPaddingID().
     */
    protected Padding.ID paddingID = Padding.NONE;

    protected BlockCipher() {
        super();
        // New block ciphers start in ECB mode; CBC must be chosen through setMode.
        mode = Cipher.ECB;
    }

    protected BlockCipher(int blockSize) {
        super();
        this.blockSize = blockSize;
        mode = Cipher.ECB;
    }

    @Override
    public abstract void initialize(AlgorithmIdentifier aid, SymmetricKey key, Padding.ID paddingID)
            throws AlgorithmIdentifierException, InvalidKeyException, CipherException;

    @Override
    public byte[] decrypt(byte[] data, int offset, int len, boolean usePadding) throws CipherException {
        assertDecryption();

        // Checked before the output array is allocated.
        if (len % blockSize != 0) {
            throw new CipherException("Data size is not a multiple of block size");
        }

        // The output has the full ciphertext length; padding bytes are stripped afterwards, and
        // only when usePadding is set.
        byte[] out = new byte[len];
        decrypt(data, offset, len, out, 0);
        if (usePadding) {
            return unpad(paddingID, blockSize, out);
        } else {
            return out;
        }
    }

    @Override
    public void decrypt(byte[] data, int offset, int len, byte[] out, int outOffset) throws CipherException {
        assertDecryption();

        if (len % blockSize != 0) {
            throw new CipherException("Data size is not a multiple of block size");
        }

        // Any mode other than ECB takes the CBC branch.
        if (mode == Cipher.ECB) {
            // in ECB mode we decrypt each block in turn and write it directly to out
            for (int index = offset, outIndex = outOffset; index < offset + len; index += blockSize, outIndex += blockSize) {
                decryptBlock(data, index, out, outIndex);
            }
        } else {
            // in CBC mode, we have to xor the decrypted block with the last cipher block
            byte[] cipherBlock = new byte[blockSize];
            for (int index = offset, outIndex = outOffset; index < offset + len; index += blockSize, outIndex += blockSize) {
                // The ciphertext block is kept first, as out may be data itself. Each block is
                // decrypted into out, then XORed with the previous ciphertext block, or with the IV
                // for the first block.
                System.arraycopy(data, index, cipherBlock, 0, blockSize);
                decryptBlock(data, index, out, outIndex);
                for (int i = 0; i < blockSize; i++) {
                    out[outIndex + i] ^= lastCipherBlock[i];
                }
                // The chaining value saved is the input ciphertext block, not the plaintext. It
                // masks the next block, including the first block of the next call.
                System.arraycopy(cipherBlock, 0, lastCipherBlock, 0, blockSize);
            }
        }
    }

    protected abstract void decryptBlock(byte[] data, int offset, byte[] out, int outOffset) throws CipherException;

    @Override
    public byte[] encrypt(byte[] data, int offset, int len, boolean usePadding) throws CipherException {
        assertEncryption();

        byte[] paddedData;
        if (usePadding) {
            // pad returns an array that starts at index 0, so offset and len are reset to describe
            // it. For example, with an 8-byte block and 13 bytes of PKCS#5 input, len becomes 16.
            paddedData = pad(paddingID, blockSize, data, offset, len);
            offset = 0;
            len = paddedData.length;
        } else {
            // Without padding the caller's array is used directly, and its length must already be
            // a whole number of blocks.
            paddedData = data;
            if (len % blockSize != 0) {
                throw new CipherException("Data size is not a multiple of block size");
            }
        }

        byte[] out = new byte[len];
        encrypt(paddedData, offset, len, out, 0);
        return out;
    }

    @Override
    public void encrypt(byte[] data, int offset, int len, byte[] out, int outOffset) throws CipherException {
        assertEncryption();

        if (len % blockSize != 0) {
            throw new CipherException("Data size is not a multiple of block size");
        }

        if (mode == Cipher.ECB) {
            // in ECB mode we encrypt each block in turn and write it directly to out
            for (int index = offset, outIndex = outOffset; index < offset + len; index += blockSize, outIndex += blockSize) {
                encryptBlock(data, index, out, outIndex);
            }
        } else {
            // in CBC mode, we have to xor the next data block with the last cipher text block
            // before encrypting it.
            for (int index = offset, outIndex = outOffset; index < offset + len; index += blockSize, outIndex += blockSize) {
                // The plaintext is XORed into the chaining buffer in place, so no buffer is
                // allocated per block and data is never modified.
                for (int i = 0; i < blockSize; i++) {
                    lastCipherBlock[i] ^= data[index + i];
                }
                encryptBlock(lastCipherBlock, 0, out, outIndex);
                // The new ciphertext block becomes the chaining value for the next block and the
                // next call.
                System.arraycopy(out, outIndex, lastCipherBlock, 0, blockSize);
            }
        }
    }

    protected abstract void encryptBlock(byte[] data, int offset, byte[] out, int outOffset) throws CipherException;

    @Override
    public void erase() {
        super.erase();
    }

    @Override
    public final int getBlockSize() {
        return blockSize;
    }

    @Override
    public final byte[] getIV() {
        if (iv == null) {
            return null;
        } else {
            // Returns a copy so callers cannot change the stored IV.
            return iv.clone();
        }
    }

    @Override
    public final Padding.ID getPaddingID() {
        return paddingID;
    }

    /**
     * Restarts the CBC chain from the stored IV. It does nothing when either the IV or the
     * chaining buffer is null.
     */
    final void resetLastCipherBlock() {
        if ((iv != null) && (lastCipherBlock != null)) {
            System.arraycopy(iv, 0, lastCipherBlock, 0, iv.length);
        }
    }

    /**
     * Shared by BlockCipher and Cipher.pad. PKCS#5 always adds between 1 and blockSize bytes.
     */
    static byte[] pad(Padding.ID paddingID, int blockSize, byte[] data, int offset, int len) throws CipherException {
        if (paddingID == Padding.PKCS5) {
            if ((blockSize < 0) || (blockSize > 255)) {
                throw new CipherException("Block size must be between 0 and 255");
            }

            // With blockSize 8: len 13 gives pad value 3 and a padded length of 16; len 16 gives
            // pad value 8, one full extra block, for 24 bytes.
            final byte blockPad = (byte) (blockSize - (len % blockSize));
            int padLength = len + blockPad;
            byte[] padded = new byte[padLength];
            System.arraycopy(data, offset, padded, 0, len);

            for (int index = len; index < padLength; index++) {
                padded[index] = blockPad;
            }
            return padded;
        }

        // With no padding no bytes are added, so the input must already be block aligned.
        if (len % blockSize != 0) {
            throw new CipherException("Data size is not a multiple of block size");
        }

        // The caller's own array is returned, not a copy, when the slice covers it exactly.
        if ((offset == 0) && (len == data.length)) {
            return data;
        }

        byte[] padded = new byte[len];
        System.arraycopy(data, offset, padded, 0, len);
        return padded;
    }

    /**
     * Reverses pad. For PKCS#5 the last byte, read unsigned, gives how many bytes to drop.
     */
    static byte[] unpad(Padding.ID paddingID, int blockSize, byte[] data) throws CipherException {
        if (paddingID == Padding.PKCS5) {
            if (data.length == 0) {
                throw new CipherException("Invalid padding string (or incorrect password)");
            }
            int padding = (data[data.length - 1] & 0xFF);

            // A count of zero, more than one block, or more than the data length cannot come from
            // pad.
            if ((padding == 0) || (padding > blockSize) || (padding > data.length)) {
                throw new CipherException("Invalid padding string (or incorrect password)");
            }

            // Every padding byte is compared and mismatches are ORed together, so the loop does
            // not exit early at the first differing byte. For example, a 16-byte array ending in
            // 03 03 03 yields 13 bytes.
            int diff = 0;
            for (int index = data.length - padding, len = data.length; index < len; index++) {
                diff |= (data[index] & 0xFF) ^ padding;
            }
            if (diff != 0) {
                throw new CipherException("Invalid padding string (or incorrect password)");
            }
            byte[] out = new byte[data.length - padding];
            System.arraycopy(data, 0, out, 0, out.length);
            return out;
        }
        // Without padding the same array is returned unchanged.
        if (data.length % blockSize != 0) {
            throw new CipherException("Data size is not a multiple of block size");
        }
        return data;

    }

    /**
     * Returns block size for this block cipher. Until a block size has been set, this method returns 0.
     *
     * @return the block size in terms of bytes.
     */
    @Override
    public final int blockSize() {
        return blockSize;
    }

    /**
     * Returns value used for padding input data in case there is not enough data to make an integral number of blocks.
     * This library supports PKCS#5 and the Null padding which is a non standard padding method. These two padding
     * methods have been assigned the following integer ID's:
     * <dl>
     * <dt>NULL_PADDING</dt>
     * <dd>0</dd>
     * <dt>PKCS#5 padding: each additional byte in the padding block is assigned a value of (block size)-(data length)
     * <dd> (PKCS5_PADDING) 1</dd>
     * </dl>
     *
     * @return padding value
     */
    @Override
    public int getPadding() {
        return paddingID.getValue();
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
     * @param newPadding padding value
     */
    @Override
    public void setPadding(int newPadding) {
        // This sets paddingID only; getPadding in this class reports that value.
        if (newPadding == Padding.NONE.getValue()) {
            paddingID = Padding.NONE;
        } else if (newPadding == Padding.PKCS5.getValue()) {
            paddingID = Padding.PKCS5;
        } else {
            throw new IllegalArgumentException("The value, " + newPadding + ", is not recognized " + "as a valid padding option.");
        }
        // Lets the next call choose either direction.
        releaseOp();
        // Restarts the CBC chain so data padded under the new setting begins at the IV.
        resetLastCipherBlock();
    }

    @Override
    public void setIV(byte[] iv) throws CipherException {
        if (iv != null) {
            // The IV must be exactly one block long.
            if (iv.length != blockSize) {
                throw new CipherException("IV length is not equal to block size");
            }
            // The IV is copied, so later changes to the caller's array have no effect.
            this.iv = iv.clone();
            // An existing chaining buffer of the right size is reused. Otherwise a separate copy
            // is made, so chaining never changes this.iv.
            if ((lastCipherBlock != null) && (lastCipherBlock.length == blockSize)) {
                System.arraycopy(this.iv, 0, lastCipherBlock, 0, this.iv.length);
            } else {
                this.lastCipherBlock = iv.clone();
            }
        } else {
            // A null IV clears both the IV and the chaining buffer.
            this.iv = null;
            this.lastCipherBlock = null;
        }

        releaseOp();
    }
}
