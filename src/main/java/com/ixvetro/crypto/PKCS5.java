package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;

/**
 * Password-based encryption as used by PKCS#8 encrypted private keys,
 * PKCS#12 safes and <code>PasswordProtectedObject</code>.
 * The algorithm identifier written and read is
 * <code>SEQUENCE { pbeOID, SEQUENCE { salt OCTET STRING, iterationCount INTEGER } }</code>,
 * which is both the PKCS#5 PBEParameter and the PKCS#12 pkcs-12PbeParams.
 * <p>
 * The modes are:
 * <table border="1">
 * <tr><th>mode</th><th>scheme</th><th>object identifier</th></tr>
 * <tr><td>0</td><td>pbeWithMD5AndDES-CBC (PKCS#5 PBES1)</td><td>1.2.840.113549.1.5.3</td></tr>
 * <tr><td>1</td><td>pbeWithSHAAnd128BitRC4 (PKCS#12)</td><td>1.2.840.113549.1.12.1.1</td></tr>
 * <tr><td>2</td><td>pbeWithSHAAnd40BitRC4 (PKCS#12)</td><td>1.2.840.113549.1.12.1.2</td></tr>
 * <tr><td>3</td><td>pbeWithSHAAnd3-KeyTripleDES-CBC (PKCS#12), the default</td><td>1.2.840.113549.1.12.1.3</td></tr>
 * <tr><td>4</td><td>pbeWithSHAAnd2-KeyTripleDES-CBC (PKCS#12)</td><td>1.2.840.113549.1.12.1.4</td></tr>
 * <tr><td>5</td><td>pbeWithSHAAnd128BitRC2-CBC (PKCS#12)</td><td>1.2.840.113549.1.12.1.5</td></tr>
 * <tr><td>6</td><td>pbewithSHAAnd40BitRC2-CBC (PKCS#12)</td><td>1.2.840.113549.1.12.1.6</td></tr>
 * <tr><td>7</td><td>pbeWithMD2AndDES-CBC (PKCS#5 PBES1)</td><td>1.2.840.113549.1.5.1</td></tr>
 * <tr><td>8</td><td>pbeWithSHA1AndDES-CBC (PKCS#5 PBES1)</td><td>1.2.840.113549.1.5.10</td></tr>
 * <tr><td>9</td><td>pbeWithMD2AndRC2-CBC (PKCS#5 PBES1)</td><td>1.2.840.113549.1.5.4</td></tr>
 * <tr><td>10</td><td>pbeWithMD5AndRC2-CBC (PKCS#5 PBES1)</td><td>1.2.840.113549.1.5.6</td></tr>
 * <tr><td>11</td><td>pbeWithSHA1AndRC2-CBC (PKCS#5 PBES1)</td><td>1.2.840.113549.1.5.11</td></tr>
 * </table>
 * <code>modeString(-2)</code> names plain (unencrypted) data, as used by PKCS#12 safes.
 * <p>
 * The PKCS#5 v1.5 schemes (RFC 8018 6.1) hash the password octets (UTF-8) and the
 * salt <code>count</code> times; the first 8 bytes are the key and the next 8 the IV,
 * RC2 runs with 64 effective key bits. The PKCS#12 schemes derive the key and IV
 * with the PKCS#12 key derivation (RFC 7292 B.2) over SHA-1 and the password as a
 * BMPString; RC2 runs with effective key bits equal to the key bits. Block ciphers
 * run in CBC mode with PKCS#5 padding.
 * <p>
 * Without a salt, an 8-byte salt is drawn from the random bits source (or the default
 * one) when first needed and kept. The default iteration count is 1024.
 * Only mode, salt and count are serialized; the password and the random bits source
 * are transient.
 */
public class PKCS5 implements Serializable {

    private static final int DEFAULT_SALT_LEN = 8;
    private static final int DEFAULT_COUNT = 1024;

    /**
     * Cipher kinds, used only to choose the cipher in makeCipher.
     */
    private static final int DES = 0, DES_EDE = 1, RC2 = 2, RC4 = 3;

    /** OID arcs under pkcsID, indexed by mode. */
    private static final int[][] OIDS = {
        {5, 3}, {12, 1, 1}, {12, 1, 2}, {12, 1, 3}, {12, 1, 4}, {12, 1, 5},
        {12, 1, 6}, {5, 1}, {5, 10}, {5, 4}, {5, 6}, {5, 11}
    };

    /**
     * NAMES, OIDS, CIPHERS and KEYLENS are all indexed by mode and must keep the same order and
     * length of 12.
     */
    private static final String[] NAMES = {
        "pbeWithMD5AndDES-CBC", "pbeWithSHAAnd128BitRC4", "pbeWithSHAAnd40BitRC4",
        "pbeWithSHAAnd3-KeyTripleDES-CBC", "pbeWithSHAAnd2-KeyTripleDES-CBC",
        "pbeWithSHAAnd128BitRC2-CBC", "pbewithSHAAnd40BitRC2-CBC",
        "pbeWithMD2AndDES-CBC", "pbeWithSHA1AndDES-CBC",
        "pbeWithMD2AndRC2-CBC", "pbeWithMD5AndRC2-CBC", "pbeWithSHA1AndRC2-CBC"
    };

    /** Cipher of each mode. */
    private static final int[] CIPHERS = {
        DES, RC4, RC4, DES_EDE, DES_EDE, RC2, RC2, DES, DES, RC2, RC2, RC2
    };

    /** Key length in bytes of the PKCS#12 modes (the PBES1 modes use 8). */
    private static final int[] KEYLENS = {8, 16, 5, 24, 16, 16, 5, 8, 8, 8, 8, 8};

    /**
     * Not range-checked when set; makeCipher rejects values outside 0 to 11.
     */
    private int mode;
    private int count = DEFAULT_COUNT;
    /**
     * Kept once drawn, so the identifier written and the encryption use the same salt.
     */
    private byte[] salt;
    /**
     * Not serialized: after deserialization the password must be set again, and the random bits
     * source is null, which means the default one.
     */
    private transient String password;
    private transient RandomBitsSource rbs;

    /**
     * Creates a PKCS5 object with mode 3 (pbeWithSHAAnd3-KeyTripleDES-CBC)
     * and the default random bits source.
     */
    public PKCS5() {
        this(3, null);
    }

    /**
     * Creates a PKCS5 object with the given mode.
     *
     * @param mode the mode, see the class description.
     * @param rbs the source of the salt; null means the default source.
     */
    public PKCS5(int mode, RandomBitsSource rbs) {
        this.mode = mode;
        this.rbs = rbs;
    }

    /**
     * Creates a PKCS5 object with the given password and mode.
     *
     * @param password the password.
     * @param mode the mode, see the class description.
     * @param rbs the source of the salt; null means the default source.
     */
    public PKCS5(String password, int mode, RandomBitsSource rbs) {
        this(mode, rbs);
        this.password = password;
    }

    /** Sets the password. */
    public void setPassword(String password) {
        this.password = password;
    }

    /** Returns the password, or null if none is set. */
    public String getPassword() {
        return password;
    }

    /** Sets the mode, see the class description. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Returns the mode, see the class description. */
    public int getMode() {
        return mode;
    }

    /** Sets the iteration count. */
    public void setCount(int count) {
        this.count = count;
    }

    /** Returns the iteration count. */
    public int getCount() {
        return count;
    }

    /** Sets the salt; null makes a random one be drawn when needed. */
    public void setSalt(byte[] salt) {
        // The array is kept as given, so later changes to it change the salt.
        this.salt = salt;
    }

    /** Returns the salt, or null if none has been set or drawn yet. */
    public byte[] getSalt() {
        return salt;
    }

    /**
     * Reads the algorithm identifier (the next element of the stream) and sets
     * mode, salt and count from it.
     *
     * @param in a stream positioned at the AlgorithmIdentifier sequence.
     * @exception IOException on a read error or an unsupported algorithm.
     */
    public void inputAlgID(InputStream in) throws IOException {
        inputAlgID(new ASN1Sequence(in));
    }

    /**
     * Sets mode, salt and count from an algorithm identifier.
     *
     * @param algID the AlgorithmIdentifier sequence.
     * @exception IOException if the algorithm is not supported or malformed.
     */
    public void inputAlgID(ASN1Sequence algID) throws IOException {
        try {
            ASN1ObjectID oid = (ASN1ObjectID) algID.elementAt(0);
            ASN1Sequence params = (ASN1Sequence) algID.elementAt(1);
            int m = 0;
            // The index of the matching OID becomes the mode.
            while (m < OIDS.length && !oid.equals(new ASN1ObjectID(ASN1Utils.pkcsID, OIDS[m]))) {
                m++;
            }
            if (m == OIDS.length) {
                throw new InvalidInputException("Unsupported PKCS#5 algorithm " + oid);
            }
            mode = m;
            salt = ((ASN1OctetString) params.elementAt(0)).getValue();
            // The count is read as an int.
            count = ((ASN1Integer) params.elementAt(1)).intValue();
        } catch (ClassCastException e) {
            // Wrong element types and missing elements are reported as InvalidInputException.
            throw new InvalidInputException(e.toString());
        } catch (IndexOutOfBoundsException e) {
            throw new InvalidInputException(e.toString());
        }
    }

    /**
     * Returns the algorithm identifier of this mode with its salt and count,
     * drawing a salt first if none is set.
     */
    public ASN1Object outputAlgIDASN1() {
        ASN1Sequence params = new ASN1Sequence();
        // Draws the salt now if needed, so later encryption uses the one written here.
        params.addElement(new ASN1OctetString(getOrMakeSalt()));
        params.addElement(new ASN1Integer(count));
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, OIDS[mode]));
        seq.addElement(params);
        return seq;
    }

    /**
     * Encrypts data with the password.
     *
     * @param data the plain data.
     * @return the encrypted data.
     * @exception CipherException without a password, for an unknown mode or if the cipher fails.
     */
    public byte[] encrypt(byte[] data) throws CipherException {
        // A new cipher per call, so one PKCS5 object can both encrypt and decrypt.
        return makeCipher().encrypt(data, true);
    }

    /**
     * Decrypts data with the password.
     *
     * @param data the encrypted data.
     * @return the plain data.
     * @exception CipherException without a password, for an unknown mode, or if the
     * padding is wrong (most likely an incorrect password).
     */
    public byte[] decrypt(byte[] data) throws CipherException {
        return makeCipher().decrypt(data, true);
    }

    /**
     * Returns the name of a mode; -2 is plain data.
     *
     * @param mode the mode.
     * @return its name.
     */
    public static String modeString(int mode) {
        // -2 has a name only; encrypt and decrypt reject it as an unknown mode.
        if (mode == -2) {
            return "plain data";
        }
        if (mode < 0 || mode >= NAMES.length) {
            return "unknown mode " + mode;
        }
        return NAMES[mode];
    }

    /** Returns mode, count and salt. */
    public String toString() {
        return "mode = " + mode + " (" + modeString(mode) + "), count = " + count
            + ", salt = " + (salt == null ? "null" : Utils.toHexString(salt));
    }

    /**
     * The PKCS#12 key derivation function (RFC 7292 appendix B.2) with SHA-1:
     * the password is taken as a BMPString with two zero bytes appended
     * (a null password is empty), D is 64 bytes of <code>id</code>, and
     * A = SHA-1^count(D || S || P) for each 20 bytes of output.
     *
     * @param password the password.
     * @param salt the salt.
     * @param count the iteration count.
     * @param id 1 for key material, 2 for an IV, 3 for a MAC key.
     * @param n the number of bytes wanted.
     * @return n derived bytes.
     */
    public static byte[] pkcs12KDF(String password, byte[] salt, int count, int id, int n) {
        // u is the SHA-1 output size and v its block size, both in bytes.
        final int u = 20, v = 64;
        // A null password gives an empty P, which adds nothing to I.
        byte[] p = new byte[0];
        if (password != null) {
            byte[] uni = Utils.unicodeToBytes(password);
            // The new array starts zeroed, so the last two bytes stay zero.
            p = new byte[uni.length + 2];
            System.arraycopy(uni, 0, p, 0, uni.length);
        }
        // S is the salt repeated to a multiple of 64 bytes: 8 bytes give 64. An empty salt gives 0
        // and the loop below never runs.
        int sLen = v * ((salt.length + v - 1) / v);
        // A 10-byte P is likewise stretched to 64 bytes.
        int pLen = v * ((p.length + v - 1) / v);
        byte[] I = new byte[sLen + pLen];
        for (int i = 0; i < sLen; i++) {
            I[i] = salt[i % salt.length];
        }
        for (int i = 0; i < pLen; i++) {
            I[sLen + i] = p[i % p.length];
        }
        byte[] D = new byte[v];
        for (int i = 0; i < v; i++) {
            D[i] = (byte) id;
        }
        MessageDigest md = getDigest(AlgID.sha1);
        byte[] out = new byte[n];
        // Each round produces 20 bytes: n = 24 takes two rounds, the second copying 4 bytes.
        for (int off = 0; off < n; off += u) {
            md.init();
            md.update(D);
            md.update(I);
            md.computeCurrent();
            byte[] A = md.getDigestBits();
            // A count of 1 or less leaves a single hash.
            for (int r = 1; r < count; r++) {
                A = md.computeDigest(A);
            }
            System.arraycopy(A, 0, out, off, Math.min(u, n - off));
            if (off + u < n) {
                // I_j = (I_j + B + 1) mod 2^(8v), B being A repeated to v bytes
                byte[] B = new byte[v];
                for (int i = 0; i < v; i++) {
                    B[i] = A[i % u];
                }
                // B + 1 is the same for every 64-byte block of I, so it is computed once per
                // round.
                BigInteger b1 = new BigInteger(1, B).add(BigInteger.ONE);
                for (int j = 0; j < I.length; j += v) {
                    byte[] Ij = new byte[v];
                    System.arraycopy(I, j, Ij, 0, v);
                    // The sum may carry into a 65th byte, and toByteArray may add a sign byte or
                    // drop leading zeros.
                    byte[] sum = new BigInteger(1, Ij).add(b1).toByteArray();
                    // keep the low v bytes, left-padding with zeros
                    int len = Math.min(sum.length, v);
                    // Cleared first so a shorter sum ends up left-padded with zeros.
                    for (int i = 0; i < v; i++) {
                        I[j + i] = 0;
                    }
                    System.arraycopy(sum, sum.length - len, I, j + v - len, len);
                }
            }
        }
        return out;
    }

    private static MessageDigest getDigest(AlgorithmIdentifier aid) {
        try {
            return MessageDigest.getInstance(aid);
        } catch (AlgorithmIdentifierException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Synchronized so concurrent first uses draw and keep one salt.
     */
    private synchronized byte[] getOrMakeSalt() {
        if (salt == null) {
            salt = new byte[DEFAULT_SALT_LEN];
            (rbs != null ? rbs : RandomBitsSource.getDefault()).randomBytes(salt);
        }
        return salt;
    }

    /**
     * Derives key and IV for this mode and returns a fresh cipher for them
     * (a Cipher latches its direction, so one is made per call).
     */
    private Cipher makeCipher() throws CipherException {
        if (password == null) {
            throw new CipherException("No password set for PKCS#5");
        }
        if (mode < 0 || mode >= OIDS.length) {
            throw new CipherException("Unknown PKCS#5 mode " + mode);
        }
        byte[] s = getOrMakeSalt();
        int cipher = CIPHERS[mode];
        int keyLen = KEYLENS[mode];
        byte[] key, iv;
        int effectiveBits;
        // The PKCS#12 modes are exactly those whose OID starts with arc 12.
        if (OIDS[mode][0] == 12) {
            key = pkcs12KDF(password, s, count, 1, keyLen);
            // RC4 is a stream cipher and takes no IV.
            iv = cipher == RC4 ? null : pkcs12KDF(password, s, count, 2, 8);
            // RC2 uses all key bits: 40 for the 5-byte key of mode 6, 128 for mode 5.
            effectiveBits = keyLen * 8;
        } else {
            // Modes 7 and 9 hash with MD2, modes 0 and 10 with MD5, modes 8 and 11 with SHA-1.
            MessageDigest md = getDigest(mode == 7 || mode == 9 ? AlgID.md2
                                         : mode == 0 || mode == 10 ? AlgID.md5 : AlgID.sha1);
            md.init();
            md.update(Utils.toUTF8(password));
            md.update(s);
            md.computeCurrent();
            byte[] dk = md.getDigestBits();
            // count hashes in all, the first over password and salt.
            for (int i = 1; i < count; i++) {
                dk = md.computeDigest(dk);
            }
            key = new byte[8];
            iv = new byte[8];
            // Key and IV split the first 16 digest bytes; MD2 and MD5 give exactly 16.
            System.arraycopy(dk, 0, key, 0, 8);
            System.arraycopy(dk, 8, iv, 0, 8);
            // Used only by the RC2 modes 9 to 11.
            effectiveBits = 64;
        }
        try {
            if (cipher == RC4) {
                return Cipher.getInstance(AlgID.RC4, new SymmetricKey(key));
            }
            AlgorithmIdentifier aid;
            if (cipher == DES) {
                aid = new CBCAlgorithmIdentifier(AlgID.desCBC, iv);
            } else if (cipher == DES_EDE) {
                // Mode 4 derives 16 bytes.
                if (key.length == 16) {
                    // two-key triple DES: K1 K2 K1
                    byte[] k3 = new byte[24];
                    System.arraycopy(key, 0, k3, 0, 16);
                    // Bytes 0 to 7 are appended again as the third key.
                    System.arraycopy(key, 0, k3, 16, 8);
                    key = k3;
                }
                aid = new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC, iv);
            } else {
                aid = new RC2AlgorithmIdentifier(effectiveBits, iv);
            }
            // With PKCS#5 padding, decryption fails when the padding is wrong.
            return Cipher.getInstance(aid, new SymmetricKey(key), Padding.PKCS5);
        } catch (AlgorithmIdentifierException e) {
            // Lookup and key failures reach the caller as CipherException.
            throw new CipherException(e.toString());
        } catch (InvalidKeyException e) {
            throw new CipherException(e.toString());
        }
    }
}
