package com.ixvetro.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/**
 * Byte, word and stream helpers. Multi-byte values are big-endian.
 */
public final class Utils {
    /**
     * This is milliseconds per day, kept as a long so that days * DAY is computed in long
     * arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Utils() {
    }

    /**
     * Reads one byte; EOFException at the end of the stream.
     */
    public static byte inputByte(InputStream is) throws IOException {
        // read gives -1 at the end and 0 to 255 otherwise; the cast then maps 128 to 255 to
        // negative bytes.
        int b = is.read();
        if (b < 0)
            throw new EOFException("Unexpected end of stream");
        return (byte) b;
    }

    /**
     * Fills the array from the stream; EOFException if it ends first.
     */
    public static void inputByteArray(byte[] b, InputStream is) throws IOException {
        int off = 0;
        while (off < b.length) {
            // A read may return fewer bytes than asked, so the loop repeats until the array is
            // full. An empty array reads nothing.
            int n = is.read(b, off, b.length - off);
            if (n < 0)
                throw new EOFException("Unexpected end of stream");
            off += n;
        }
    }

    /**
     * Returns the encoding of a streamable object.
     */
    public static byte[] toBytes(Streamable s) {
        // The buffer is sized by length(). If output writes more, it throws; if it writes fewer,
        // toByteArray trims the result.
        FixedByteArrayOutputStream os = new FixedByteArrayOutputStream(s.length());
        try {
            s.output(os);
        }
        catch (IOException e) {
            // Callers need not declare IOException, but only the message survives.
            throw new StreamableOutputException(e.getMessage());
        }
        return os.toByteArray();
    }

    /**
     * Returns a stream over the encoding of a streamable object.
     */
    public static InputStream toStream(Streamable s) {
        return new UnsyncByteArrayInputStream(toBytes(s));
    }

    /**
     * Returns the bytes as lowercase hexadecimal, two digits a byte.
     */
    public static String toHexString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The shift sign-extends negative bytes, and the mask keeps just the high nibble; for
            // example, byte -1 gives digits f and f.
            sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b[i] & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Tells whether both arrays have the same length and content.
     */
    public static boolean areEqual(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    /**
     * Joins four bytes, the first the most significant, into a word.
     */
    public static int bytesToWord(int b0, int b1, int b2, int b3) {
        // Masking stops negative arguments from sign-extending into higher bytes; for example, (1,
        // 2, 3, 4) gives 0x01020304.
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    /**
     * Returns the four bytes of a word, most significant first.
     */
    public static byte[] wordToBytes(int w) {
        return new byte[] {(byte) (w >>> 24), (byte) (w >>> 16), (byte) (w >>> 8), (byte) w};
    }

    /**
     * Writes all the words into the array, four bytes each.
     */
    public static void wordsToBytes(int[] src, byte[] dst) {
        wordsToBytes(src, 0, dst, 0, src.length);
    }

    /**
     * Writes nWords words from src, starting at srcOff, into dst at dstOff.
     */
    public static void wordsToBytes(int[] src, int srcOff, byte[] dst, int dstOff, int nWords) {
        // dst needs 4 * nWords bytes from dstOff onward.
        for (int i = 0; i < nWords; i++)
            System.arraycopy(wordToBytes(src[srcOff + i]), 0, dst, dstOff + 4 * i, 4);
    }

    /**
     * Fills the array with a value.
     */
    public static void setArray(byte[] a, byte v) {
        java.util.Arrays.fill(a, v);
    }

    /**
     * Fills the array with a value.
     */
    public static void setArray(int[] a, int v) {
        java.util.Arrays.fill(a, v);
    }

    /**
     * Returns the two bytes of a short.
     */
    public static byte[] shortToBytes(short s) {
        return new byte[] {(byte) (s >>> 8), (byte) s};
    }

    /**
     * Returns the eight bytes of a long.
     */
    public static byte[] longToBytes(long l) {
        byte[] b = new byte[8];
        // i = 0 takes bits 56 to 63, so the most significant byte comes first.
        for (int i = 0; i < 8; i++)
            b[i] = (byte) (l >>> (56 - 8 * i));
        return b;
    }

    /**
     * Writes the shorts into the array, two bytes each.
     */
    public static void shortsToBytes(short[] src, byte[] dst) {
        // dst needs 2 * src.length bytes; longsToBytes likewise needs 8 per long.
        for (int i = 0; i < src.length; i++)
            System.arraycopy(shortToBytes(src[i]), 0, dst, 2 * i, 2);
    }

    /**
     * Writes the longs into the array, eight bytes each.
     */
    public static void longsToBytes(long[] src, byte[] dst) {
        for (int i = 0; i < src.length; i++)
            System.arraycopy(longToBytes(src[i]), 0, dst, 8 * i, 8);
    }

    /**
     * Returns the string's characters, two bytes each (UTF-16BE, no byte order mark).
     */
    public static byte[] unicodeToBytes(String s) {
        // Each Java char gives two bytes, so a supplementary character, which is two chars, gives
        // four.
        return s.getBytes(StandardCharsets.UTF_16BE);
    }

    /**
     * Returns the UTF-8 encoding of a string.
     */
    public static byte[] toUTF8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Decodes UTF-8 bytes.
     */
    public static String fromUTF8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Returns the number of bytes of a non-negative integer's magnitude.
     */
    public static int length(BigInteger n) {
        // For example, 255 has 8 bits and gives 1 byte, while 256 has 9 bits and gives 2. Zero
        // gives 0.
        return (n.bitLength() + 7) / 8;
    }

    /**
     * Returns a non-negative integer as unsigned big-endian bytes, without a leading zero byte.
     */
    public static byte[] toByteArray(BigInteger n) {
        // BigInteger adds a leading zero byte when the top bit is set (128 gives 00 80), and the
        // copy drops it. Zero gives an empty array.
        byte[] b = n.toByteArray();
        int len = length(n);
        if (b.length == len)
            return b;
        byte[] r = new byte[len];
        System.arraycopy(b, b.length - len, r, 0, len);
        return r;
    }

    /**
     * Returns a new array, the exclusive or of two arrays of equal length.
     */
    public static byte[] xor(byte[] a, byte[] b) {
        // The result has a's length; b must be at least as long, and any extra bytes in b are
        // ignored.
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++)
            r[i] = (byte) (a[i] ^ b[i]);
        return r;
    }

    /**
     * Returns a hash code of an object's encoding, consistent with comparing encodings.
     */
    public static int hashBytes(Streamable s) {
        // Equal encodings always give equal hashes, matching equality by encoding.
        return java.util.Arrays.hashCode(toBytes(s));
    }

    /**
     * Returns the date the given number of days from now.
     */
    public static Date daysFromNow(int days) {
        return daysFrom(new Date(), days);
    }

    /**
     * Returns the date the given number of days from another.
     */
    public static Date daysFrom(Date d, int days) {
        // days counts 24-hour spans of milliseconds, not calendar days.
        return new Date(d.getTime() + days * DAY);
    }

    /**
     * Decodes standard Base64.
     */
    public static byte[] fromBase64(String s) {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet.
        return Base64.getMimeDecoder().decode(s);
    }

    /**
     * Encodes bytes in standard Base64.
     */
    public static String toBase64(byte[] b) {
        // The basic encoder writes no line breaks; fromBase64 reads this output back.
        return Base64.getEncoder().encodeToString(b);
    }
}
