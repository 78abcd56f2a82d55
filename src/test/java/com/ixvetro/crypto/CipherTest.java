package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HexFormat;

import org.junit.Test;

/**
 * Ciphers are checked against fixed answers, by round trip, and for their key, padding and
 * parameter rules.
 */
public class CipherTest {

    private static final HexFormat HEX = HexFormat.of();

    private static byte[] hex(String s) {
        return HEX.parseHex(s);
    }

    /**
     * There is no size check here; wrong sizes are refused by Cipher.getInstance.
     */
    private static SymmetricKey key(String s) {
        return new SymmetricKey(hex(s));
    }

    /** Encrypts one vector without padding, checks the answer, and decrypts it back. */
    private static void kat(AlgorithmIdentifier aid, String key, String plain, String cipher) throws Exception {
        // A new cipher is made for each direction, so state left by encrypting, such as the RC4
        // stream or the CBC chain, never reaches the decrypt. HexFormat.of() writes lowercase, so
        // the expected answers must be lowercase.
        assertEquals(aid.toString(), cipher, HEX.formatHex(Cipher.getInstance(aid, key(key)).encrypt(hex(plain))));
        assertEquals(aid.toString(), plain, HEX.formatHex(Cipher.getInstance(aid, key(key)).decrypt(hex(cipher))));
    }

    /** The block functions (ECB, one block, no padding) and RC4 against published vectors. */
    @Test
    public void knownAnswers() throws Exception {
        kat(AlgID.aes128_ECB, "000102030405060708090a0b0c0d0e0f", "00112233445566778899aabbccddeeff",
                "69c4e0d86a7b0430d8cdb78070b4c55a");
        kat(AlgID.desECB, "133457799bbcdff1", "0123456789abcdef", "85e813540f0ab405");
        kat(AlgID.DES_EDE3_ECB, "0123456789abcdef23456789abcdef01456789abcdef0123", "5468652071756663",
                "a826fd8ce53b855f");
        kat(AlgID.blowfishECB, "0000000000000000", "0000000000000000", "4ef997456198dd78");
        // A 24-byte key covers Blowfish keys longer than eight bytes.
        kat(AlgID.blowfishECB, "f0e1d2c3b4a5968778695a4b3c2d1e0f0011223344556677", "fedcba9876543210",
                "05044b62fa52d080");
        // A stream cipher: eight bytes in, eight bytes out, with no padding.
        kat(AlgID.RC4, "0123456789abcdef", "0123456789abcdef", "75b7878099e0c596");
        // RFC 2268 vectors: with a zero IV, one CBC block is the block function.
        kat(new RC2AlgorithmIdentifier(63, new byte[8]), "0000000000000000", "0000000000000000", "ebb773f993278eff");
        kat(new RC2AlgorithmIdentifier(128, new byte[8]), "88bca90e90875a7f0f79c384627bafb2", "0000000000000000",
                "2269552ab0f85ca6");
        // FIPS 81 CBC example.
        kat(new CBCAlgorithmIdentifier(AlgID.desCBC, hex("1234567890abcdef")), "0123456789abcdef",
                "4e6f77206973207468652074696d6520666f7220616c6c20",
                "e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6");
    }

    /**
     * Each cipher in ECB and CBC, with and without PKCS#5 padding: a CBC cipher made from a bare
     * identifier draws an IV and pads; its getAlgID() lets a second cipher decrypt.
     */
    @Test
    public void encryptDecryptEachModeAndPadding() throws Exception {
        // The first column is the ECB identifier, or null where only CBC is run.
        Object[][] cases = {
            {AlgID.aes128_ECB, AlgID.aes128_CBC, "000102030405060708090a0b0c0d0e0f"},
            {AlgID.desECB, AlgID.desCBC, "133457799bbcdff1"},
            {AlgID.DES_EDE3_ECB, AlgID.DES_EDE3_CBC, "0123456789abcdef23456789abcdef01456789abcdef0123"},
            {AlgID.blowfishECB, AlgID.blowfishCBC, "00112233445566778899aabbccddeeff"},
            {null, AlgID.RC2_CBC, "88bca90e90875a7f0f79c384627bafb2"},
        };
        // 13 bytes pad to 16 with both 8-byte and 16-byte blocks, 3 pad bytes either way.
        byte[] text = "thirteen byte".getBytes("US-ASCII");
        // 32 bytes is a whole number of blocks for every cipher here, so the calls without padding
        // accept it.
        byte[] blocks = "exactly thirty-two bytes of text".getBytes("US-ASCII");
        for (Object[] c : cases) {
            SymmetricKey k = key((String) c[2]);
            if (c[0] != null) {
                AlgorithmIdentifier ecb = (AlgorithmIdentifier) c[0];
                byte[] ct = Cipher.getInstance(ecb, k, Padding.PKCS5).encrypt(text, true);
                assertEquals(ecb.toString(), 16, ct.length);
                assertArrayEquals(text, Cipher.getInstance(ecb, k, Padding.PKCS5).decrypt(ct, true));
                ct = Cipher.getInstance(ecb, k).encrypt(blocks);
                assertEquals(32, ct.length);
                assertArrayEquals(blocks, Cipher.getInstance(ecb, k).decrypt(ct));
            }
            AlgorithmIdentifier cbc = (AlgorithmIdentifier) c[1];
            // With a bare identifier, the default padding is PKCS#5 and the cipher draws the IV
            // itself.
            Cipher enc = Cipher.getInstance(cbc);
            enc.setKey(k);
            assertEquals(Cipher.PKCS5_PADDING, enc.getPadding());
            byte[] ct = enc.encrypt(text, true);
            // Only enc's identifier holds the IV it drew; decrypting under cbc would lack it.
            AlgorithmIdentifier sent = enc.getAlgID();
            assertArrayEquals(cbc.toString(), text, Cipher.getInstance(sent, k, Padding.PKCS5).decrypt(ct, true));

            // No Padding argument, so 32 bytes stay 32. With PKCS#5, a whole extra block would
            // make it 40 or 48.
            Cipher plain = Cipher.getInstance(sent, k);
            ct = plain.encrypt(blocks);
            assertEquals(32, ct.length);
            assertArrayEquals(blocks, Cipher.getInstance(sent, k).decrypt(ct));
        }
    }

    /**
     * A key set first is kept by later setters: AES switched to CBC with a zero IV gives the ECB
     * answer for one block, and Arcfour takes padding and IV calls before its key.
     */
    @Test
    public void keySetBeforeOtherSetters() throws Exception {
        AES aes = new AES();
        aes.setKey(key("000102030405060708090a0b0c0d0e0f"));
        // If setAlgID dropped the key, encrypt would fail. With a zero IV, the first CBC block
        // equals the ECB answer in knownAnswers.
        aes.setAlgID(new CBCAlgorithmIdentifier(AlgID.aes128_CBC, new byte[16]));
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a",
                HEX.formatHex(aes.encrypt(hex("00112233445566778899aabbccddeeff"))));

        Arcfour rc4 = new Arcfour();
        // These calls come before setKey and must leave the cipher usable; a null IV is accepted.
        rc4.setPadding(Cipher.NULL_PADDING);
        rc4.setIV(null);
        rc4.setKey(key("0123456789abcdef"));
        assertEquals("75b7878099e0c596", HEX.formatHex(rc4.encrypt(hex("0123456789abcdef"))));
    }

    /** CBC decryption in place, output array and offset equal to the input's, gives the text back. */
    @Test
    public void cbcDecryptInPlace() throws Exception {
        AlgorithmIdentifier aid = new CBCAlgorithmIdentifier(AlgID.aes128_CBC, new byte[16]);
        SymmetricKey k = key("000102030405060708090a0b0c0d0e0f");
        // Three AES blocks. Each CBC block is decrypted against the previous ciphertext block,
        // which decrypting in place overwrites.
        byte[] blocks = "exactly forty-eight bytes of text in 3 AES block".getBytes("US-ASCII");
        byte[] buf = Cipher.getInstance(aid, k).encrypt(blocks);
        ((BlockCipher) Cipher.getInstance(aid, k)).decrypt(buf, 0, buf.length, buf, 0);
        assertArrayEquals(blocks, buf);
    }

    /** A Cipher as the Coder of a CoderInputStream encodes and decodes block by block. */
    @Test
    public void coderInputStream() throws Exception {
        AlgorithmIdentifier aid = new CBCAlgorithmIdentifier(AlgID.blowfishCBC, hex("0102030405060708"));
        SymmetricKey k = key("0123456789abcdeffedcba9876543210");
        byte[] data = "sixteen bytes ..twenty-four bytes".getBytes("US-ASCII");
        // Cut to 24 bytes, three Blowfish blocks, since the stream adds no padding.
        data = java.util.Arrays.copyOf(data, 24);

        CoderInputStream in = new CoderInputStream(new ByteArrayInputStream(data), Cipher.getInstance(aid, k));
        in.setMode(CoderInputStream.ENCODE_MODE);
        byte[] ct = new byte[24];
        new DataInputStream(in).readFully(ct);
        // Nothing follows the 24 bytes, so no padding block is added at the end.
        assertEquals(-1, in.read());
        assertArrayEquals(Cipher.getInstance(aid, k).encrypt(data), ct);

        in = new CoderInputStream(new ByteArrayInputStream(ct), Cipher.getInstance(aid, k));
        // The second stream has no setMode call, so its starting mode decodes.
        byte[] back = new byte[24];
        new DataInputStream(in).readFully(back);
        assertArrayEquals(data, back);
    }

    /** Decrypting with the wrong key, or a damaged last block, ends in CipherException. */
    @Test
    public void wrongPaddingThrows() throws Exception {
        AlgorithmIdentifier aid = new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC, hex("0001020304050607"));
        SymmetricKey k = key("0123456789abcdef23456789abcdef01456789abcdef0123");
        // "secret" is 6 bytes, padded to 8 with two bytes of 02.
        byte[] ct = Cipher.getInstance(aid, k, Padding.PKCS5).encrypt("secret".getBytes("US-ASCII"), true);
        byte[] damaged = ct.clone();
        // In CBC, a changed last ciphertext byte garbles the whole last plaintext block, and with
        // it the pad bytes.
        damaged[damaged.length - 1] ^= 0x55;
        // Both cases are caught only by the padding check, so this test rests on these exact
        // bytes: another key or text could decrypt to valid padding by chance.
        Cipher[] wrong = {
            Cipher.getInstance(aid, key("1123456789abcdef23456789abcdef01456789abcdef0123"), Padding.PKCS5),
            Cipher.getInstance(aid, k, Padding.PKCS5),
        };
        byte[][] input = {ct, damaged};
        for (int i = 0; i < 2; i++) {
            try {
                wrong[i].decrypt(input[i], true);
                fail("no CipherException for case " + i);
            } catch (CipherException expected) {
                // the padding check failed
            }
        }
        try {
            // 12 bytes is not a multiple of the 8-byte block.
            Cipher.getInstance(aid, k, Padding.PKCS5).decrypt(new byte[12], true);
            fail("a partial block must fail");
        } catch (CipherException expected) {
            // not a multiple of the block size
        }
    }

    /**
     * Key rules: 2-key triple DES is K1K2K1, Blowfish mixes only the first 72 bytes of a longer
     * key, and wrong key sizes or identifiers are refused.
     */
    @Test
    public void keyRules() throws Exception {
        byte[] block = hex("0123456789abcdef");
        String k1k2 = "0123456789abcdef23456789abcdef01";
        // A 16-byte key is taken as K1 K2 with K1 reused as the third key, so it matches the
        // 24-byte K1 K2 K1.
        assertArrayEquals(Cipher.getInstance(AlgID.DES_EDE3_ECB, key(k1k2 + "0123456789abcdef")).encrypt(block),
                Cipher.getInstance(AlgID.DES_EDE3_ECB, key(k1k2)).encrypt(block));

        byte[] long1 = new byte[114];
        byte[] long2 = new byte[114];
        // Index 100 is past the 72 bytes that are used, while index 71 is the last byte used. So
        // long2 encrypts like long1, and only long3 changes the output.
        long2[100] = 1;
        byte[] long3 = new byte[114];
        long3[71] = 1;
        byte[] c1 = Cipher.getInstance(AlgID.blowfishECB, new SymmetricKey(long1)).encrypt(block);
        assertArrayEquals(c1, Cipher.getInstance(AlgID.blowfishECB, new SymmetricKey(long2)).encrypt(block));
        assertEquals(false, java.util.Arrays.equals(c1,
                Cipher.getInstance(AlgID.blowfishECB, new SymmetricKey(long3)).encrypt(block)));

        // A 7-byte DES key, a 17-byte triple DES key and an empty Blowfish key.
        Object[][] bad = {
            {AlgID.desECB, "0123456789abcd"},
            {AlgID.DES_EDE3_CBC, "0123456789abcdef0123456789abcdef01"},
            {AlgID.blowfishECB, ""},
        };
        for (Object[] b : bad) {
            try {
                Cipher.getInstance((AlgorithmIdentifier) b[0], key((String) b[1]));
                fail("accepted key " + b[1]);
            } catch (InvalidKeyException expected) {
                // wrong key size
            }
        }
        try {
            // The cast picks the Key overload for the null argument.
            Cipher.getInstance(AlgID.desECB, (Key) null);
            fail("accepted a null key");
        } catch (InvalidKeyException expected) {
            // not a SymmetricKey
        }
        try {
            new DES().setAlgID(AlgID.aes128_CBC);
            fail("DES accepted an AES identifier");
        } catch (AlgorithmIdentifierException expected) {
            // wrong OID
        }
    }

    /**
     * RC2 parameters: the RFC 2268 version encodes the effective key bits and is read back from a
     * parsed identifier; a bare IV means 32 bits; NULL parameters use the key bits.
     */
    @Test
    public void rc2Parameters() throws Exception {
        byte[] iv = hex("0001020304050607");
        RC2AlgorithmIdentifier aid40 = new RC2AlgorithmIdentifier(40, iv);
        // The version is written in place of the bit count. 40 becomes INTEGER 160 (00 a0, where
        // the leading zero keeps it positive), 128 becomes 58, and 256 stays 256.
        assertEquals("300e020200a00408" + "0001020304050607", HEX.formatHex(Utils.toBytes(aid40.getParameters())));
        assertEquals("300d02013a0408" + "0001020304050607",
                HEX.formatHex(Utils.toBytes(new RC2AlgorithmIdentifier(128, iv).getParameters())));
        assertEquals("300e020201000408" + "0001020304050607",
                HEX.formatHex(Utils.toBytes(new RC2AlgorithmIdentifier(256, iv).getParameters())));

        AlgorithmIdentifier parsed = new AlgorithmIdentifier(Utils.toStream(aid40));
        // Five bytes, which is 40 bits, matching aid40.
        SymmetricKey k = key("0102030405");
        Cipher c = Cipher.getInstance(parsed, k);
        assertEquals(aid40, c.getAlgID());
        assertArrayEquals(Cipher.getInstance(aid40, k).encrypt(iv), c.encrypt(iv));

        ASN1ObjectID oid = AlgID.RC2_CBC.getOID();
        AlgorithmIdentifier bare = new CBCAlgorithmIdentifier(oid, iv);
        assertEquals(32, new RC2AlgorithmIdentifier(oid, bare.getParameters()).getEffectiveKeyLength());
        assertArrayEquals(Cipher.getInstance(new RC2AlgorithmIdentifier(32, iv), k).encrypt(iv),
                Cipher.getInstance(bare, k).encrypt(iv));
        // With no IV and no bit count given, the effective length follows the 5-byte key: 40 bits.
        Cipher plain = Cipher.getInstance(AlgID.RC2_CBC, k);
        assertEquals(40, ((RC2AlgorithmIdentifier) plain.getAlgID()).getEffectiveKeyLength());
        try {
            new RC2AlgorithmIdentifier(oid, new com.ixvetro.ASN1.ASN1Integer(1));
            fail("accepted an INTEGER as RC2 parameters");
        } catch (AlgorithmIdentifierException expected) {
            // neither IV nor sequence
        }
    }
}
