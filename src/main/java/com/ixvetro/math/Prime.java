package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

import java.math.BigInteger;

/**
 * Probabilistic primality testing and random prime generation, with the randomness taken from a
 * RandomBitsSource.
 */
public final class Prime {

    private static final BigInteger ONE = BigInteger.ONE;
    private static final BigInteger TWO = BigInteger.valueOf(2);

    /**
     * The odd primes below SMALL_BOUND, and their product for a quick trial division.
     */
    private static final int SMALL_BOUND = 2000;
    private static final int[] SMALL_PRIMES;
    private static final BigInteger SMALL_PRODUCT;

    static {
        // Only odd indices are used; even entries are never read.
        boolean[] composite = new boolean[SMALL_BOUND];
        int count = 0;
        for (int i = 3; i < SMALL_BOUND; i += 2) {
            if (!composite[i]) {
                count++;
                // Starting at i*i with a step of 2i marks only odd multiples. Smaller multiples
                // were already marked by smaller primes.
                for (int j = i * i; j < SMALL_BOUND; j += 2 * i)
                    composite[j] = true;
            }
        }
        // A second pass is needed because the count fixes the array size.
        SMALL_PRIMES = new int[count];
        BigInteger product = ONE;
        count = 0;
        for (int i = 3; i < SMALL_BOUND; i += 2) {
            if (!composite[i]) {
                SMALL_PRIMES[count++] = i;
                product = product.multiply(BigInteger.valueOf(i));
            }
        }
        SMALL_PRODUCT = product;
    }

    private Prime() {
    }

    /**
     * Returns true if n is probably prime, false if it is certainly composite. A composite is
     * reported as prime with probability at most 2^-certainty: each Miller-Rabin round uses a
     * random base from rbs and lets a composite through with probability at most 1/4. A
     * certainty of 0 or less runs no round, so only the small-prime checks can reject n.
     */
    public static boolean isProbablePrime(BigInteger n, int certainty, RandomBitsSource rbs) {
        if (n.compareTo(TWO) < 0)
            return false;
        // Here n is at most 2047. Its square root is below 46, so trial division by the listed
        // primes gives an exact answer without random rounds.
        if (n.bitLength() <= 11) {
            int v = n.intValue();
            if (v == 2)
                return true;
            if ((v & 1) == 0)
                return false;
            for (int i = 0; i < SMALL_PRIMES.length && SMALL_PRIMES[i] * SMALL_PRIMES[i] <= v; i++)
                if (v % SMALL_PRIMES[i] == 0)
                    return false;
            return true;
        }
        // n is at least 2048 here, so it cannot itself be one of the small primes. A shared factor
        // with their product therefore proves n composite.
        if (!n.testBit(0) || !n.gcd(SMALL_PRODUCT).equals(ONE))
            return false;

        // n - 1 = d * 2^s with d odd
        BigInteger nm1 = n.subtract(ONE);
        // For example, n = 2053 gives n - 1 = 2052 = 513 * 2^2, so s = 2 and d = 513.
        int s = nm1.getLowestSetBit();
        BigInteger d = nm1.shiftRight(s);
        BigInteger nm2 = nm1.subtract(ONE);
        int bits = n.bitLength();

        // Each round errs with probability at most 1/4, so (certainty+1)/2 rounds give at most
        // 2^-certainty. For example, a certainty of 100 runs 50 rounds.
        for (int round = 0; round < (certainty + 1) / 2; round++) {
            // a random base with 2 <= a <= n-2
            BigInteger a;
            // Draws outside [2, n-2] are redrawn, never clamped, so the base stays uniform over
            // that range.
            do {
                a = rbs.randomBigInteger(bits);
            } while (a.compareTo(TWO) < 0 || a.compareTo(nm2) > 0);

            BigInteger x = a.modPow(d, n);
            if (x.equals(ONE) || x.equals(nm1))
                continue;
            boolean witness = true;
            // If x reaches 1 without having been n-1, it is a nontrivial square root of 1, and n
            // is composite.
            for (int r = 1; r < s; r++) {
                x = x.multiply(x).mod(n);
                if (x.equals(nm1)) {
                    witness = false;
                    break;
                }
                if (x.equals(ONE))
                    break;
            }
            if (witness)
                return false;
        }
        return true;
    }

    /**
     * Returns a random probable prime of exactly bits bits (the top bit is set), with an error
     * probability of at most 2^-100. The candidates are drawn from rbs.
     *
     * @throws IllegalArgumentException if bits is less than 2
     */
    public static BigInteger generatePrime(int bits, RandomBitsSource rbs) {
        if (bits < 2)
            throw new IllegalArgumentException("A prime needs at least 2 bits: " + bits);
        // The only 2-bit primes are 2 and 3; one random bit chooses between them.
        if (bits == 2)
            return rbs.randomBigInteger(1).testBit(0) ? BigInteger.valueOf(3) : TWO;
        while (true) {
            // random odd candidate in [2^(bits-1), 2^bits)
            BigInteger c = rbs.randomBigInteger(bits).setBit(bits - 1).setBit(0);
            if (isProbablePrime(c, 100, rbs))
                return c;
        }
    }
}
