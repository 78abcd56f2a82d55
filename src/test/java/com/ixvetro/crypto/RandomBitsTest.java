package com.ixvetro.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class RandomBitsTest {

    private static void checkDraws(String name, RandomBitsSource rbs) {
        // Two draws come from one source; equal 37-byte outputs would mean its state did not
        // advance.
        byte[] a = rbs.randomBytes(new byte[37]);
        byte[] b = rbs.randomBytes(new byte[37]);
        assertEquals(name, 37, a.length);
        assertFalse(name, Arrays.equals(a, b));
    }

    /** Each source gives bytes of the asked length that differ between draws. */
    @Test
    public void drawsDiffer() {
        checkDraws("default", RandomBitsSource.getDefault());
        checkDraws("SHA1", new SHA1RandomBitsSource());
        byte[] a = EntropySource.getDefault().generateBytes(new byte[37]);
        byte[] b = EntropySource.getDefault().generateBytes(new byte[37]);
        assertEquals(37, a.length);
        assertFalse(Arrays.equals(a, b));
    }

    /**
     * With a known seed the output is block i = H(pool || i as 8 bytes), pool = H(zeros || seed).
     * The pool is the digestBits array of its digest, so a digest that rewrote that array in place
     * would feed the previous output block back in as the pool.
     */
    @Test
    public void seededOutputKnownAnswer() {
        // A source built with false and given a fixed seed must give fixed output, which the known
        // answers rely on.
        SHA1RandomBitsSource sha1 = new SHA1RandomBitsSource(false);
        sha1.seed("seed".getBytes());
        assertEquals("1ae4bcffb0690f859bdf100b7355451e9c412bfc70483c9e5c872900b851",
                     HexFormat.of().formatHex(sha1.randomBytes(new byte[30])));
        MD5RandomBitsSource md5 = new MD5RandomBitsSource(false);
        md5.seed("seed".getBytes());
        assertEquals("23dc5acb978305f2004c5dcb8c138da5ce112569f17d0408581c1d7d5e47",
                     HexFormat.of().formatHex(md5.randomBytes(new byte[30])));
    }
}
