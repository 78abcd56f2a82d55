package com.ixvetro.crypto;

import java.math.BigInteger;

public abstract class RandomBitsSource {

    protected RandomBitsSource() {}

    public abstract  void   seed(byte [] seed);

    public abstract  void   seed(EntropySource source);

    public void seed() {
        seed(EntropySource.getDefault());
    }

    public abstract byte    randomByte();

    /**
     * Fills the caller's array in place and returns that same array.
     */
    public byte [ ]      randomBytes(byte [] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = randomByte();
        }
        return bytes;
    }

    public BigInteger randomBigInteger(int bitLength) {
        if (bitLength < 0) {
            throw new IllegalArgumentException("Invalid length " + bitLength);
        }
        // Rounds bitLength up to whole bytes, e.g. 12 bits gives 2 bytes and 16 bits gives 2
        // bytes; a length of 0 gives an empty array and so zero.
        byte [] bytes = new byte[(bitLength % 8 == 0) ? bitLength / 8 : (bitLength / 8) + 1];
        randomBytes(bytes);
        if (bitLength % 8 != 0) {
            // mask off the unused high bits of the leading byte
            bytes[0] &= ((1 << (bitLength % 8)) - 1);
        }
        // Signum 1 reads the bytes as an unsigned big-endian magnitude, so the result is never
        // negative and stays below 2^bitLength.
        return new BigInteger(1, bytes);
    }

    private static RandomBitsSource defaultRBS = null;
    
    private static final Object lock = new Object();

    /**
     * Lazily creates the shared default under the lock, so concurrent first callers get the same
     * instance; a later setDefault(null) makes the next call build a fresh one.
     */
    public static RandomBitsSource getDefault() {
        synchronized (lock) {
            if (defaultRBS == null) {
                defaultRBS = new MD5RandomBitsSource(true);
            }
            return defaultRBS;
        }
    }

    public static void setDefault(RandomBitsSource newDefaultRBS) {
        synchronized (lock) {
            defaultRBS = newDefaultRBS;
        }
    }

    /** Get rid of any state of the object in question.
     * Attempts should be made to zero any sensitive areas
     * that might contain private data of any sort in the object.
     */

    public abstract void    clear();

};
