/*
 * Checks symmetric key generation and DES key rules. For each cipher identifier a generated key
 * must have the default length, encrypt and decrypt with that cipher, and, for DES kinds only, be
 * a DESKey with odd parity and no flagged part. A scripted random source shows that flagged DES
 * draws are thrown away. Then DESKey's weak, semi-weak and possibly-weak tests are counted over a
 * grid of keys, and setParity's two modes are traced.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HexFormat;

import org.junit.Test;

public class SymmetricKeyGeneratorTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /**
     * A key for each cipher has the default length and works with that cipher; DES and triple
     * DES keys have odd parity and no weak part.
     */
    @Test
    public void generateKeyForEachCipher() throws Exception {
        // Each row holds an identifier, the expected key length in bytes, and whether the key must
        // be a DESKey.
        Object[][] cases = {
            {AlgID.desCBC, 8, true}, {AlgID.desECB, 8, true}, {AlgID.DES_EDE3_CBC, 24, true},
            {AlgID.DES_EDE3_ECB, 24, true}, {AlgID.RC2_CBC, 16, false}, {new RC2AlgorithmIdentifier(40, null), 5, false},
            {AlgID.blowfishCBC, 56, false}, {AlgID.RC4, 16, false}, {AlgID.aes128_CBC, 16, false},
            {AlgID.aes192_ECB, 24, false}, {AlgID.aes256_CBC, 32, false},
        };
        byte[] text = "some text to encrypt".getBytes("US-ASCII");
        for (Object[] c : cases) {
            AlgorithmIdentifier aid = (AlgorithmIdentifier) c[0];
            SymmetricKey key = SymmetricKeyGenerator.getInstance(aid).generateKey();
            // The expected length is boxed in the table, so the int length is boxed too and the
            // Integers are compared with equals.
            assertEquals(aid.toString(), c[1], key.getBytes().length);
            Cipher enc = Cipher.getInstance(aid, key);
            enc.setPadding(Cipher.PKCS5_PADDING);
            byte[] ct = enc.encrypt(text, true);
            // The decryptor is built from the encryptor's identifier after encryption, not from
            // aid, so it uses whatever parameters the encryptor ended with.
            Cipher dec = Cipher.getInstance(enc.getAlgID(), key);
            dec.setPadding(Cipher.PKCS5_PADDING);
            assertArrayEquals(aid.toString(), text, dec.decrypt(ct, true));
            assertEquals(aid.toString(), c[2], key instanceof DESKey);
            if (key instanceof DESKey) {
                for (byte b : key.getBytes()) {
                    // Odd parity: the count of set bits in each byte must be odd, so the count's
                    // lowest bit is 1.
                    assertEquals(1, Integer.bitCount(b & 0xFF) & 1);
                }
                DESKey dk = (DESKey) key;
                assertFalse(dk.isWeak() || dk.isSemiWeak() || dk.isPossiblyWeak());
            }
        }
    }

    /** The generator draws again while the DES key is weak, semi-weak or possibly weak. */
    @Test
    public void weakKeysAreRedrawn() {
        // Four 8-byte draws in order; only the fourth may become the key.
        final byte[] stream = hex("0000000000000000" + "01fe01fe01fe01fe" + "1f1f01010e0e0101" + "0123456789abcdef");
        // Only randomByte yields data, handing out stream bytes in order; a draw past byte 32
        // would throw ArrayIndexOutOfBoundsException.
        RandomBitsSource rbs = new RandomBitsSource() {
            private int next = 0;

            public void seed(byte[] seed) {
            }

            public void seed(EntropySource source) {
            }

            public byte randomByte() {
                return stream[next++];
            }

            public void clear() {
            }
        };
        SymmetricKey key = SymmetricKeyGenerator.getInstance(AlgID.desCBC).generateKey(rbs);
        // The key equals the fourth block, so the generator rejected the three earlier 8-byte
        // draws and used the fourth unchanged.
        assertArrayEquals(hex("0123456789abcdef"), key.getBytes());
    }

    /**
     * Weakness per 8-byte part, ignoring parity bits: the 4 weak, 12 semi-weak and 48 possibly
     * weak keys, and setParity's odd and even parity.
     */
    @Test
    public void desKeyChecks() {
        DESKey weak = new DESKey(hex("e0e0e0e0f0f0f0f0"), null);
        assertTrue(weak.isWeak());
        assertFalse(weak.isSemiWeak() || weak.isPossiblyWeak());
        // "0123456789abcdef" is also the first part of the unflagged key at 725, so the second 8
        // bytes alone make this key semi-weak.
        DESKey semi = new DESKey(hex("0123456789abcdef" + "1fe01fe00ef10ef1"), null);
        assertTrue(semi.isSemiWeak());
        assertFalse(semi.isWeak() || semi.isPossiblyWeak());
        DESKey possibly = new DESKey(hex("fee01f01fef10e01"), null);
        assertTrue(possibly.isPossiblyWeak());
        assertFalse(possibly.isWeak() || possibly.isSemiWeak());
        // The middle part differs from the third draw rejected in weakKeysAreRedrawn only in the
        // last byte (01 against 03), in a bit that is not the parity bit, so it is not flagged.
        DESKey normal = new DESKey(hex("0123456789abcdef" + "1f1f01010e0e0103" + "0123456789abcdef"), null);
        assertFalse(normal.isWeak() || normal.isSemiWeak() || normal.isPossiblyWeak());

        int[] count = new int[4];
        byte[] k = new byte[8];
        // 65536 = 4^8: byte j takes one of four table values, chosen by bits 2j and 2j+1 of the
        // counter. For example, bits = 6 gives k[0] = 0xe0 (index 2), k[1] = 0x1e (index 1) and
        // 0x00 for the rest.
        for (int bits = 0; bits < 65536; bits++) {
            for (int j = 0; j < 8; j++) {
                int b = (bits >> (2 * j)) & 3;
                k[j] = (byte) (j < 4 ? new int[] {0x00, 0x1e, 0xe0, 0xfe}[b] : new int[] {0x00, 0x0e, 0xf0, 0xfe}[b]);
            }
            DESKey d = new DESKey(k, null);
            // The first matching test decides the slot, so each key is counted once even if it
            // would match more than one test.
            count[d.isWeak() ? 1 : d.isSemiWeak() ? 2 : d.isPossiblyWeak() ? 3 : 0]++;
        }
        // Exactly 64 grid keys may be flagged, split 4, 12 and 48, and every other key must pass
        // all three tests.
        assertArrayEquals(new int[] {65536 - 64, 4, 12, 48}, count);

        // Only each byte's low bit changes. setParity(1) gives odd parity: 00 becomes 01 and ff
        // becomes fe, while 01 and 02 already have one set bit. setParity(0) gives even parity: 01
        // becomes 00, fe becomes ff, 01 becomes 00 and 02 becomes 03.
        DESKey p = new DESKey(hex("00ff0102"), null);
        p.setParity(1);
        assertArrayEquals(hex("01fe0102"), p.getBytes());
        p.setParity(0);
        assertArrayEquals(hex("00ff0003"), p.getBytes());
    }
}
