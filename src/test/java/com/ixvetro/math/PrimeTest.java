package com.ixvetro.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvetro.crypto.RandomBitsSource;

import java.math.BigInteger;

import org.junit.Test;

public class PrimeTest {

    private static final RandomBitsSource RBS = RandomBitsSource.getDefault();

    /**
     * Small and edge values, Carmichael numbers (65700513721 = 2221 * 4441 * 6661 passes trial
     * division and every coprime Fermat base) and strong pseudoprimes to base 2 are judged right;
     * RSA and DSA generation meet only large random candidates.
     */
    @Test
    public void isProbablePrime() {
        long[] primes = {2, 3, 5, 1999, 2003, 65537, 2147483647L};
        // 2003 * 2011 multiplies two primes close to each other. 0 and 1 must be rejected even
        // though no divisor test applies to them.
        long[] composites = {0, 1, 4, 9, 561, 2047, 3277, 1373653, 3215031751L, 2003L * 2011, 65700513721L};
        for (long p : primes)
            assertTrue(p + "", Prime.isProbablePrime(BigInteger.valueOf(p), 100, RBS));
        for (long c : composites)
            assertFalse(c + "", Prime.isProbablePrime(BigInteger.valueOf(c), 100, RBS));
        BigInteger m127 = BigInteger.ONE.shiftLeft(127).subtract(BigInteger.ONE);
        BigInteger m61 = BigInteger.ONE.shiftLeft(61).subtract(BigInteger.ONE);
        assertTrue(Prime.isProbablePrime(m127, 100, RBS));
        // 2^127-1 is prime and 2^61-1 is prime, so their product is composite with no small
        // factor.
        assertFalse(Prime.isProbablePrime(m127.multiply(m61), 100, RBS));
    }

    /** generatePrime gives a prime of exactly the asked size, small sizes included. */
    @Test
    public void generatePrimeSize() {
        // The loop starts at 2 bits, where the only results that fit are 2 and 3. The JDK check
        // gives an independent verdict on each result.
        for (int bits = 2; bits <= 40; bits++) {
            BigInteger p = Prime.generatePrime(bits, RBS);
            assertEquals(bits, p.bitLength());
            assertTrue(p.isProbablePrime(50));
        }
    }
}
