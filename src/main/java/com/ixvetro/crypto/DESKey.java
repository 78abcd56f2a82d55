package com.ixvetro.crypto;

/**
 * A DES or triple DES key (8, 16 or 24 bytes), each 8-byte part checked against the 4 weak,
 * 12 semi-weak and 48 possibly weak DES keys. Parity bits are ignored by the checks.
 */
public class DESKey extends SymmetricKey {

    /**
     * Creates a DES key.
     *
     * @param bytes the key bytes (copied)
     * @param algID the algorithm identifier of the key
     */
    public DESKey(byte[] bytes, AlgorithmIdentifier algID) {
        super(bytes, algID);
    }

    /**
     * Sets the low bit of each key byte, in place, so that the byte has odd parity (1) or even
     * parity (0).
     *
     * @param parity 1 for odd parity, 0 for even parity
     */
    public void setParity(int parity) {
        for (int i = 0; i < keyBytes.length; i++) {
            int b = keyBytes[i] & 0xFE;
            // Example: 0x10 has one bit set, so odd parity leaves 0x10 and even parity gives 0x11.
            keyBytes[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ (parity & 1)));
        }
    }

    /**
     * Returns true if an 8-byte part is one of the 4 weak keys (all round keys equal).
     */
    public boolean isWeak() {
        return worstPart() == 1;
    }

    /**
     * Returns true if an 8-byte part is one of the 12 semi-weak keys (two distinct round keys).
     */
    public boolean isSemiWeak() {
        return worstPart() == 2;
    }

    /**
     * Returns true if an 8-byte part is one of the 48 possibly weak keys (four distinct round
     * keys).
     */
    public boolean isPossiblyWeak() {
        return worstPart() == 3;
    }

    /**
     * The most severe class of the 8-byte parts: 1 weak, 2 semi-weak, 3 possibly weak, 4 none.
     */
    private int worstPart() {
        int worst = 4;
        // Only whole 8-byte parts are checked: trailing bytes are skipped, and a key under 8 bytes
        // reports 4.
        for (int off = 0; off + 8 <= keyBytes.length; off += 8) {
            worst = Math.min(worst, classify(keyBytes, off));
        }
        return worst;
    }

    /**
     * After PC-1, a key of these classes has halves C and D that repeat 4-bit patterns p and q
     * (p, q in 0000/1111 weak; also 0101/1010 semi-weak; also 0011/0110/1100/1001 possibly
     * weak). Then key byte k (1..8, j = (8-k) mod 4) has bits 1-3 all p[j], bits 5-7 all q[j],
     * and bit 4 p[j] for k >= 5, q[j] for k <= 4.
     */
    private static int classify(byte[] key, int off) {
        int[] p = {-1, -1, -1, -1};
        int[] q = {-1, -1, -1, -1};
        for (int k = 1; k <= 8; k++) {
            int b = key[off + k - 1] & 0xFE;
            // hi is bits 1-3 and lo is bits 5-7 of the byte; each must be all zeros or all ones.
            int hi = b >> 5;
            int lo = (b >> 1) & 7;
            if (((hi != 0) && (hi != 7)) || ((lo != 0) && (lo != 7))) {
                return 4;
            }
            int j = (8 - k) % 4;
            int pb = hi & 1;
            int qb = lo & 1;
            // Bit 4 must match its half's pattern, and bytes k and k+4, which share j, must agree.
            if ((((b >> 4) & 1) != ((k >= 5) ? pb : qb)) || ((p[j] >= 0) && ((p[j] != pb) || (q[j] != qb)))) {
                return 4;
            }
            p[j] = pb;
            q[j] = qb;
        }
        // Both halves must qualify, so the less weak class counts: C weak and D semi-weak give
        // semi-weak.
        return Math.max(patternClass(p), patternClass(q));
    }

    private static int patternClass(int[] x) {
        if ((x[0] == x[1]) && (x[1] == x[2]) && (x[2] == x[3])) {
            return 1;
        }
        if ((x[0] == x[2]) && (x[1] == x[3])) {
            return 2;
        }
        // Exactly two ones among the four bits; 0101 and 1010 were already taken as semi-weak.
        return (x[0] + x[1] + x[2] + x[3] == 2) ? 3 : 4;
    }
}
