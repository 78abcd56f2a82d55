package com.ixvetro.crypto;

import java.math.BigInteger;

/**
 * Generates X9.42 Diffie-Hellman parameters as described in RFC 2631
 * section 2.2.1 (with SHA-1), so that <code>DHParams.isValidParams</code>
 * can regenerate q and p from the seed and counter.
 *
 * @see DHParams#isValidParams
 */
public class DHParameterGenerator {

    /**
     * Shared constants for the BigInteger arithmetic below.
     */
    private static final BigInteger ONE = BigInteger.ONE;
    private static final BigInteger TWO = BigInteger.valueOf(2);

    private DHParameterGenerator() {
    }

    /**
     * Computes q from a seed (RFC 2631 2.2.1.1 steps 2-4): with m' = ceil(m/160),
     * U = sum of (SHA1(seed+i) XOR SHA1(seed+m'+i)) * 2^(160i) for i below m',
     * q = (U mod 2^m) OR 2^(m-1) OR 1. The result is not tested for primality.
     *
     * @param seed the seed, read as an unsigned integer.
     * @param m the bit length of q.
     * @param sha1 the SHA-1 digest to use.
     * @return the candidate q.
     */
    public static BigInteger generateQ(byte[] seed, int m, MessageDigest sha1) {
        // m' = ceil(m/160), the number of 160-bit SHA-1 blocks needed: m = 160 gives 1, m = 224
        // gives (224 + 159) / 160 = 2.
        int mp = (m + 159) / 160;
        BigInteger u = BigInteger.ZERO;
        for (int i = 0; i < mp; i++) {
            // The digest is read as unsigned, so a set top bit cannot make it negative.
            BigInteger a = new BigInteger(1, sha1.computeDigest(add(seed, i)));
            BigInteger b = new BigInteger(1, sha1.computeDigest(add(seed, mp + i)));
            // Each XOR of two 160-bit digests fits in 160 bits, so block i lands in bits 160i to
            // 160i+159 without overlapping the others.
            u = u.add(a.xor(b).shiftLeft(160 * i));
        }
        // Keeps the low m bits, then forces the top bit so q has exactly m bits and the low bit so
        // q is odd.
        return u.mod(ONE.shiftLeft(m)).setBit(m - 1).setBit(0);
    }

    /**
     * Computes the candidate p for one counter value (RFC 2631 2.2.1.1 steps 7-10):
     * with L' = ceil(L/160) and R = seed + 2m' + L'*counter,
     * V = sum of SHA1(R+i) * 2^(160i) for i below L', X = (V mod 2^L) OR 2^(L-1),
     * p = X - (X mod 2q) + 1. The result is not tested.
     *
     * @param q the prime q.
     * @param seed the seed used for q.
     * @param counter the counter.
     * @param L the bit length of p.
     * @param m the bit length of q.
     * @param sha1 the SHA-1 digest to use.
     * @return the candidate p.
     */
    public static BigInteger generateP(BigInteger q, byte[] seed, int counter, int L, int m,
                                       MessageDigest sha1) {
        int mp = (m + 159) / 160;
        int lp = (L + 159) / 160;
        // Seed offsets 0 to 2m'-1 were used for q, and each counter uses L' more: m = 160, L =
        // 1024 gives m' = 1, L' = 7, so counter 3 starts at 2 + 21 = 23.
        int r = 2 * mp + lp * counter;
        BigInteger v = BigInteger.ZERO;
        for (int i = 0; i < lp; i++) {
            v = v.add(new BigInteger(1, sha1.computeDigest(add(seed, r + i))).shiftLeft(160 * i));
        }
        // X has exactly L bits.
        BigInteger x = v.mod(ONE.shiftLeft(L)).setBit(L - 1);
        // X - (X mod 2q) is a multiple of 2q, so p = 1 mod 2q: p is odd and q divides p - 1. The
        // result can fall below 2^(L-1), which the caller rejects.
        return x.subtract(x.mod(q.shiftLeft(1))).add(ONE);
    }

    /**
     * Generates parameters p (L bits), q (m bits), g, j = (p-1)/q, seed and counter.
     * Seeds whose p is found at counter 0 are discarded, since the validation
     * only accepts counters from 1.
     *
     * @param L the bit length of p.
     * @param m the bit length of q.
     * @param rbs the random source; null means the default source.
     * @return the parameters.
     */
    public static DHParams generateParams(int L, int m, RandomBitsSource rbs) {
        if (rbs == null)
            rbs = RandomBitsSource.getDefault();
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance(AlgID.sha_1);
        } catch (AlgorithmIdentifierException e) {
            // A missing SHA-1 is reported as an unchecked exception.
            throw new RuntimeException(e.toString());
        }
        // 4096 counters per started 1024 bits of L: L = 1024 gives 4096, L = 2048 gives 8192.
        int maxCounter = 4096 * ((L + 1023) / 1024);
        BigInteger low = ONE.shiftLeft(L - 1);
        // Enough bytes to hold m bits: m = 160 gives 20.
        byte[] seed = new byte[(m + 7) / 8];
        while (true) {
            // The same array is refilled for every attempt, so the result takes a copy.
            rbs.randomBytes(seed);
            BigInteger q = generateQ(seed, m, sha1);
            // With certainty 100 a composite passes with probability at most 2^-100.
            if (!q.isProbablePrime(100))
                continue;
            for (int counter = 0; counter < maxCounter; counter++) {
                BigInteger p = generateP(q, seed, counter, L, m, sha1);
                // p must exceed 2^(L-1); the subtraction in generateP can push it lower.
                if (p.compareTo(low) > 0 && p.isProbablePrime(100)) {
                    // Breaks to the outer loop and draws a new seed.
                    if (counter == 0)
                        break;
                    // Exact division, since q divides p - 1.
                    BigInteger j = p.subtract(ONE).divide(q);
                    BigInteger g;
                    do {
                        BigInteger h;
                        do {
                            h = rbs.randomBigInteger(L);
                        } while (h.compareTo(ONE) <= 0 || h.compareTo(p.subtract(ONE)) >= 0);
                        // g^q = h^(p-1) = 1 mod p, so g is 1 or has order q; 1 is rejected.
                        g = h.modPow(j, p);
                    } while (g.equals(ONE));
                    return new DHParams(p, g, q, j, seed.clone(), counter);
                }
            }
        }
    }

    /**
     * Returns (seed + i) mod 2^(8*seed.length) as bytes of the seed's length.
     */
    private static byte[] add(byte[] seed, int i) {
        byte[] r = seed.clone();
        int carry = i;
        for (int k = r.length - 1; k >= 0 && carry != 0; k--) {
            // Adds the low byte of the remaining i and the carry from the byte to the right; s is
            // at most 510.
            int s = (r[k] & 0xff) + (carry & 0xff);
            r[k] = (byte) s;
            // A carry out of byte 0 is dropped, giving the mod. Example: last byte 0xFF plus 1
            // becomes 0x00 and carries 1 leftward.
            carry = (carry >>> 8) + (s >> 8);
        }
        return r;
    }
}
