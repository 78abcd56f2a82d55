/*
 * Computes the MD4 message digest as a MessageDigest subclass. Input bytes collect in a 64-byte
 * block buffer held by the inner MD4State. Each full block is unpacked into sixteen little-endian
 * words and mixed by transform into the four-word chaining value D. computeCurrent pads the
 * message with 0x80, zeros and the 64-bit bit length, runs the last block and writes D as 16
 * little-endian bytes into digestBits. Two MD4State objects are kept so that finishing saves the
 * running state first and restores it afterwards, letting updates continue; init resets it for a
 * new message.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

public final class MD4
    extends MessageDigest
{
    /**
     * The live accumulator that update and transform read and write; computeCurrent swaps it with
     * old.
     */
    private MD4State state = new MD4State();
    /**
     * Receives the pre-padding snapshot in computeCurrent; after the swap it is only scratch space
     * until the next finish overwrites it.
     */
    private MD4State old = new MD4State();

    public
    MD4()
    {
        digestBits = new byte[16];
        digestValid = false;
    }

    public AlgorithmIdentifier
    getAlgID()
    {
        return new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 4));
    }

    public int blockSize()
    {
        return 64;
    }

    public void init()
    {
        // The null check matters if init runs before the field initializers, as it would when
        // called from a superclass constructor.
        if (state != null)
            state.init();
        digestValid = false;
    }

    public void update(final byte b)
    {
        byte[] buf = state.buf;
        int[] M = state.M;
        // A full buffer is hashed only when the next byte arrives, so after this method count
        // ranges from 1 to 64; computeCurrent relies on that by transforming the block that the
        // eighth length byte fills.
        if (state.count == 64)
        {
            bytesToWords(buf, M);
            transform();
            state.count = 0;
        }
        buf[state.count++] = b;
        // length counts bits, not bytes.
        state.length += 8;
        digestValid = false;
    }

    public void update(final byte[] b, int offset, int count)
    {
        digestValid = false;
        final byte[] buf = state.buf;
        final int[] M = state.M;
        state.length += (count << 3);
        while (count > 0)
        {
            // Free bytes in the block; zero when a single-byte update left count at 64, in which
            // case the else branch copies nothing and just flushes that full block.
            int segment = 64 - state.count;
            // Input that exactly fills the block takes the else branch and is transformed at once,
            // so this method leaves count between 0 and 63.
            if (count < segment)
            {
                System.arraycopy(b, offset, buf, state.count, count);
                state.count += count;
                count = 0;
            }
            else
            {
                System.arraycopy(b, offset, buf, state.count,
                                 segment);
                count -= segment;
                offset += segment;
                bytesToWords(buf, M);
                transform();
                state.count = 0;
            }
        }
    }

    public void computeCurrent()
    {
        // save the accumulator state
        state.copyTo(old);

        // keep references to the buffers used in step 3
        byte[] buf = state.buf;
        int[] M = state.M;

        // STEP 1: pad it
        pad();

        // STEP 2: append length
        update((byte) (old.length));
        // The eight bytes write old.length, the bit count saved before padding, because the pad
        // updates have since grown state.length; they go least significant first, so "abc" gives
        // 24 then seven zeros in positions 56 to 63.
        update((byte) (old.length >> 8));
        update((byte) (old.length >> 16));
        update((byte) (old.length >> 24));
        update((byte) (old.length >> 32));
        update((byte) (old.length >> 40));
        update((byte) (old.length >> 48));
        update((byte) (old.length >> 56));

        // STEP 3: process the last message block
        bytesToWords(buf, M);
        // The last length byte left count at 64 without a flush, so the final block is converted
        // and mixed here; for "abc" it holds 3 data bytes, 0x80, 52 zeros and the length.
        transform();

        // output
        wordsToBytes(state.D, digestBits);
        // Set only after the padding updates, which each cleared the flag.
        digestValid = true;

        // switch the current and old states
        MD4State t = state;
        state = old;
        old = t;
    }

    public String algName() { return "MD4"; }

    public int getDigestLength() { return 16; }

    /**
     * M is not copied because bytesToWords rebuilds it from buf before every transform; D, buf,
     * count and length suffice to continue the message.
     */
    public Object clone()
    {
        final MD4 rv = new MD4();
        state.copyTo(rv.state);
        System.arraycopy(digestBits, 0, rv.digestBits, 0, digestBits.length);
        rv.digestValid = digestValid;
        return rv;
    }

    private int bytesToWord(final byte x0,
                            final byte x1,
                            final byte x2,
                            final byte x3)
    {
        // Little-endian with x0 lowest: 0x01, 0x02, 0x03, 0x04 gives 0x04030201; masking with 0xff
        // stops negative bytes from sign-extending.
        return (((x0 & 0xff)) |
                ((x1 & 0xff) << 8) |
                ((x2 & 0xff) << 16) |
                ((x3 & 0xff) << 24));
    }

    /**
     * Fills all of w from the first 4*w.length bytes of b in the same little-endian order, so
     * sixteen words consume the whole 64-byte buffer.
     */
    private void bytesToWords(final byte[] b, final int[] w)
    {
        int j = 0;
        for (int i = 0, len = w.length; i < len; i++)
        {
            w[i] = ((b[j++] & 0xff)) |
                ((b[j++] & 0xff) << 8) |
                ((b[j++] & 0xff) << 16) |
                ((b[j++] & 0xff) << 24);
        }
    }

    /**
     * Inverse of bytesToWords: each word emits its low byte first, turning the four-word D into
     * the 16-byte digest.
     */
    private void wordsToBytes(final int[] w, final byte[] b)
    {
        int j = 0;
        for (int i = 0, len = w.length; i < len; i++)
        {
            b[j++] = (byte) w[i];
            b[j++] = (byte) (w[i] >> 8);
            b[j++] = (byte) (w[i] >> 16);
            b[j++] = (byte) (w[i] >> 24);
        }
    }

    private static int rotl(int x, final int y)
    {
        // circular rotate x left y bits
        return ((x << y) | (x >>> (32 - y)));
    }

    /**
     * First-round step: per bit, take c where b is 1 and d where b is 0, add that and message word
     * x[k] to a with int wraparound, then rotate by s.
     */
    private static int FF(
        final int a, final int b, final int c, final int d,
        final int[] x, final int k, final int s)
    {
        return rotl(a + ((b & c) | (~b & d)) + x[k], s);
    }

    /**
     * Second-round step: a result bit is set when at least two of b, c and d have it, and a round
     * constant is added along with x[k].
     */
    private static int GG(
        final int a, final int b, final int c, final int d,
        final int[] x, final int k, final int s)
    {
        return rotl(a + ((b & c) | (b & d) | (c & d)) + x[k] + 0x5A827999, s);
    }

    /**
     * Third-round step: exclusive-or of b, c and d, plus its own round constant.
     */
    private static int HH(
        final int a, final int b, final int c, final int d,
        final int[] x, final int k, final int s)
    {
        return rotl(a + (b ^ c ^ d) + x[k] + 0x6ED9EBA1, s);
    }

    /**
     * The 0x80 byte goes through update(byte), so count is 1 to 64 afterwards. For count 60, 60
     * zeros are added: 4 end the block and 56 start the next. For count 64, the 56 zeros first
     * flush at segment 0. Either way count ends at 56, leaving room for the length.
     */
    private void pad()
    {
        // step 1, pad M so that its length is 56 modulo 64
        // the first bit to add must be a 1 bit
        update((byte) 0x80);

        // add enough 0 bits to make it 56 bytes
        if (state.count > 56)
            update(new byte[64 - state.count + 56]);
        else if (state.count < 56)
            update(new byte[56 - state.count]);
    }

    /**
     * Mixes one block, already unpacked into state.M, into D over three rounds of sixteen steps,
     * each updating a, d, c, b in turn. Round one reads words 0 to 15 with shifts 3, 7, 11, 19.
     * Round two reads them column-wise (0, 4, 8, 12, 1, ...) with 3, 5, 9, 13. Round three reads
     * 0, 8, 4, 12, 2, 10, 6, 14, ... with 3, 9, 11, 15.
     */
    private void transform()
    {
        int a = state.D[0];
        int b = state.D[1];
        int c = state.D[2];
        int d = state.D[3];
        final int[] x = state.M;
        
        a = FF(a, b, c, d, x, 0, 3);
        d = FF(d, a, b, c, x, 1, 7);
        c = FF(c, d, a, b, x, 2, 11);
        b = FF(b, c, d, a, x, 3, 19);
        a = FF(a, b, c, d, x, 4, 3);
        d = FF(d, a, b, c, x, 5, 7);
        c = FF(c, d, a, b, x, 6, 11);
        b = FF(b, c, d, a, x, 7, 19);
        a = FF(a, b, c, d, x, 8, 3);
        d = FF(d, a, b, c, x, 9, 7);
        c = FF(c, d, a, b, x, 10, 11);
        b = FF(b, c, d, a, x, 11, 19);
        a = FF(a, b, c, d, x, 12, 3);
        d = FF(d, a, b, c, x, 13, 7);
        c = FF(c, d, a, b, x, 14, 11);
        b = FF(b, c, d, a, x, 15, 19);
       
        a = GG(a, b, c, d, x, 0, 3);
        d = GG(d, a, b, c, x, 4, 5);
        c = GG(c, d, a, b, x, 8, 9);
        b = GG(b, c, d, a, x, 12, 13);
        a = GG(a, b, c, d, x, 1, 3);
        d = GG(d, a, b, c, x, 5, 5);
        c = GG(c, d, a, b, x, 9, 9);
        b = GG(b, c, d, a, x, 13, 13);
        a = GG(a, b, c, d, x, 2, 3);
        d = GG(d, a, b, c, x, 6, 5);
        c = GG(c, d, a, b, x, 10, 9);
        b = GG(b, c, d, a, x, 14, 13);
        a = GG(a, b, c, d, x, 3, 3);
        d = GG(d, a, b, c, x, 7, 5);
        c = GG(c, d, a, b, x, 11, 9);
        b = GG(b, c, d, a, x, 15, 13);

        a = HH(a, b, c, d, x, 0, 3);
        d = HH(d, a, b, c, x, 8, 9);
        c = HH(c, d, a, b, x, 4, 11);
        b = HH(b, c, d, a, x, 12, 15);
        a = HH(a, b, c, d, x, 2, 3);
        d = HH(d, a, b, c, x, 10, 9);
        c = HH(c, d, a, b, x, 6, 11);
        b = HH(b, c, d, a, x, 14, 15);
        a = HH(a, b, c, d, x, 1, 3);
        d = HH(d, a, b, c, x, 9, 9);
        c = HH(c, d, a, b, x, 5, 11);
        b = HH(b, c, d, a, x, 13, 15);
        a = HH(a, b, c, d, x, 3, 3);
        d = HH(d, a, b, c, x, 11, 9);
        c = HH(c, d, a, b, x, 7, 11);
        b = HH(b, c, d, a, x, 15, 15);

        // Adding to the previous chaining value, with int wraparound, chains each block to all
        // earlier ones.
        state.D[0] += a;
        state.D[1] += b;
        state.D[2] += c;
        state.D[3] += d;
    }

    protected MDState getState()
    {
        // Returns the live object, not a copy, so changes through it alter this digest's progress.
        return state;
    }

    protected void setState(MDState state)
    {
        // The argument's copyTo writes into this object's own state, so the caller's object stays
        // separate; the cached digest no longer matches, hence the flag is cleared.
        state.copyTo(this.state);
        digestValid = false;
    }

    public static void main(String args[])
    {
        // Hashes seven fixed strings, printing each expected hex digest above the computed one;
        // init before each resets D, count and length.
        try
        {
            System.out.println("MD4 Test Suite");
            MD4 md4 = new MD4();

            System.out.println("MD4[] = 31d6cfe0d16ae931b73c59d7e0c089c0");
            md4.init();
            System.out.println("=> " + Utils.toHexString(md4.computeDigest(new byte[0])));

            System.out.println("MD4[a] = bde52cb31de33e46245e05fbdbd6fb24");
            md4.init();
            System.out.println("=> " + Utils.toHexString(md4.computeDigest("a".getBytes())));

            System.out.println("MD4[abc] = a448017aaf21d8525fc10ae87aa6729d");
            md4.init();
            System.out.println("=> " + Utils.toHexString(md4.computeDigest("abc".getBytes())));

            System.out.println("MD4[message digest] = d9130a8164549fe818874806e1c7014b");
            md4.init();
            System.out.println("=> " + Utils.toHexString(md4.computeDigest("message digest".getBytes())));

            System.out.println("MD4[abcdefghijklmnopqrstuvwxyz] = d79e1c308aa5bbcdeea8ed63df412da9");
            md4.init();
            System.out.println("=> " + Utils.toHexString(md4.computeDigest("abcdefghijklmnopqrstuvwxyz".getBytes())));

            System.out.println("MD4[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789] = 043f8582f241db351ce627e153e7f0e4");
            md4.init();
            System.out.println("=> " + Utils.toHexString(md4.computeDigest("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".getBytes())));

            System.out.println("MD4[12345678901234567890123456789012345678901234567890123456789012345678901234567890] = e33b4ddc9c38f2199c3e7b164fcc0536");
            md4.init();
            System.out.println("=> " + Utils.toHexString(md4.computeDigest("12345678901234567890123456789012345678901234567890123456789012345678901234567890".getBytes())));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Everything needed to resume a message: partial block buf, its word view M, chaining value D,
     * buffered byte count and total length in bits.
     */
    final class MD4State
        extends MessageDigest.MDState
    {
        byte[] buf = new byte[64];
        int[] M = new int[16];
        int[] D = new int[4];
        long length;
        int count;

        MD4State()
        {
            init();
        }

        public void init()
        {
            // buf and M are not cleared, since count marks how much of buf is valid and M is
            // rebuilt before use.
            D[0] = 0x67452301;
            D[1] = 0xefcdab89;
            D[2] = 0x98badcfe;
            D[3] = 0x10325476;
            count = 0;
            length = 0;
        }

        public Object clone()
        {
            final MD4State nu = new MD4State();
            copyTo(nu);
            return nu;
        }

        public void copyTo(final MDState _dst)
        {
            // Requires exactly MD4State, throwing IllegalArgumentException otherwise; M is skipped
            // because it is rebuilt from buf before each transform.
            if (getClass() != _dst.getClass())
                throw new IllegalArgumentException("MD4State required");
            final MD4State dst = (MD4State) _dst;
            dst.length = length;
            dst.count = count;
            System.arraycopy(buf, 0, dst.buf, 0, 64);
            System.arraycopy(D, 0, dst.D, 0, 4);
        }
    }
}
