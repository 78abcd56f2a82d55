package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * Blowfish in ECB mode (AlgID.blowfishECB) or CBC mode (AlgID.blowfishCBC). Keys of any
 * non-zero length are taken (SymmetricKeyGenerator makes 56 bytes); as in standard Blowfish
 * the first 72 key bytes are mixed into the 18 P-words.
 */
public final class Blowfish extends Block64Cipher {

    /** The initial P-array and S-boxes: the fractional hex digits of pi, 18 + 1024 words. */
    private static final int[] PI = new int[18 + 1024];

    static {
        // Machin: pi = 16 atan(1/5) - 4 atan(1/239), in fixed point with 64 guard bits.
        BigInteger one = BigInteger.ONE.shiftLeft(32 * PI.length + 64);
        // shiftRight drops the 64 guard bits that absorb truncation errors, leaving 3 followed by
        // 32 * 1042 fraction bits.
        BigInteger pi = atan(5, one).shiftLeft(4).subtract(atan(239, one).shiftLeft(2)).shiftRight(64);
        byte[] b = pi.toByteArray(); // b[0] is the integer part 3
        for (int i = 0; i < PI.length; i++) {
            // Word i is fraction bytes 4i..4i+3 after the integer byte; the last read, b[4168],
            // lies within b's 4169 bytes.
            PI[i] = Utils.bytesToWord(b[4 * i + 1], b[4 * i + 2], b[4 * i + 3], b[4 * i + 4]);
        }
    }

    private static BigInteger atan(int x, BigInteger one) {
        BigInteger x2 = BigInteger.valueOf(x * x);
        // Series atan(1/x) = sum of (-1)^k / ((2k+1) x^(2k+1)). Each term is divided down from the
        // previous one and truncated, and the loop stops once a term reaches 0.
        BigInteger term = one.divide(BigInteger.valueOf(x));
        BigInteger sum = term;
        for (int k = 1; term.signum() != 0; k++) {
            term = term.divide(x2);
            BigInteger t = term.divide(BigInteger.valueOf(2 * k + 1));
            sum = ((k & 1) == 0) ? sum.add(t) : sum.subtract(t);
        }
        return sum;
    }

    private final int[] p = new int[18];

    private final int[] s = new int[1024];

    private boolean keyed = false;

    /**
     * Creates a Blowfish cipher in ECB mode without a key.
     */
    public Blowfish() {
        super();
    }

    AlgorithmIdentifier ecbID() {
        return AlgID.blowfishECB;
    }

    AlgorithmIdentifier cbcID() {
        return AlgID.blowfishCBC;
    }

    void setKeyMaterial(byte[] key) throws InvalidKeyException {
        // An empty key would make the modulus below divide by zero.
        if (key.length == 0) {
            throw new InvalidKeyException("A Blowfish key cannot be empty");
        }
        // Rekeying always starts from the pi tables, so the new schedule owes nothing to the
        // previous key.
        System.arraycopy(PI, 0, p, 0, 18);
        System.arraycopy(PI, 18, s, 0, 1024);
        for (int i = 0, j = 0; i < 18; i++) {
            // Key bytes cycle to fill 72 bytes, so a 5-byte key repeats; bytes past the 72nd are
            // never used.
            for (int n = 0; n < 4; n++, j = (j + 1) % key.length) {
                p[i] ^= (key[j] & 0xFF) << (24 - 8 * n);
            }
        }
        // Starting from an all-zero block, each output overwrites the next two entries, so later
        // encryptions use the partly updated schedule: 9 + 512 = 521 encryptions.
        int[] lr = new int[2];
        for (int i = 0; i < 18; i += 2) {
            encipher(lr);
            p[i] = lr[0];
            p[i + 1] = lr[1];
        }
        for (int i = 0; i < 1024; i += 2) {
            encipher(lr);
            s[i] = lr[0];
            s[i + 1] = lr[1];
        }
        keyed = true;
    }

    private int f(int x) {
        // The additions wrap modulo 2^32 through int overflow, as Blowfish specifies.
        return ((s[x >>> 24] + s[256 + ((x >>> 16) & 0xFF)]) ^ s[512 + ((x >>> 8) & 0xFF)]) + s[768 + (x & 0xFF)];
    }

    /** Encrypts the block lr = {L, R} in place. */
    private void encipher(int[] lr) {
        int l = lr[0];
        int r = lr[1];
        for (int i = 0; i < 16; i += 2) {
            l ^= p[i];
            r ^= f(l) ^ p[i + 1];
            l ^= f(r);
        }
        // Undoes the last swap and applies P-words 16 and 17.
        lr[0] = r ^ p[17];
        lr[1] = l ^ p[16];
    }

    @Override
    protected void encryptBlock(byte[] data, int offset, byte[] out, int outOffset) throws CipherException {
        int[] lr = load(data, offset);
        encipher(lr);
        store(lr, out, outOffset);
    }

    @Override
    protected void decryptBlock(byte[] data, int offset, byte[] out, int outOffset) throws CipherException {
        int[] lr = load(data, offset);
        int l = lr[0];
        int r = lr[1];
        // Decryption uses the P-words in reverse, 17 down to 2, then 1 and 0.
        for (int i = 17; i > 1; i -= 2) {
            l ^= p[i];
            r ^= f(l) ^ p[i - 1];
            l ^= f(r);
        }
        lr[0] = r ^ p[0];
        lr[1] = l ^ p[1];
        store(lr, out, outOffset);
    }

    private int[] load(byte[] data, int offset) throws CipherException {
        // Checked before data is read, so an unkeyed cipher fails the same way in both directions.
        if (!keyed) {
            throw new CipherException("No key has been set");
        }
        return new int[] {Utils.bytesToWord(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]),
                Utils.bytesToWord(data[offset + 4], data[offset + 5], data[offset + 6], data[offset + 7])};
    }

    private static void store(int[] lr, byte[] out, int outOffset) {
        Utils.wordsToBytes(lr, 0, out, outOffset, 2);
    }

    /**
     * Erases the keys and the key schedule.
     */
    @Override
    public void erase() {
        super.erase();
        Utils.setArray(p, 0);
        Utils.setArray(s, 0);
        keyed = false;
    }
}
