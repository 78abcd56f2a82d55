package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.Utils;

import java.util.HexFormat;

import org.junit.Test;

public class PKCS5Test {

    /**
     * 17 bytes is not a multiple of 8 or 16, so the block modes must pad.
     */
    private static final byte[] DATA = "seventeen bytes!!".getBytes();

    private static RandomBitsSource rbs(String seed) {
        RandomBitsSource rbs = new MD5RandomBitsSource(false);
        rbs.seed(seed.getBytes());
        return rbs;
    }

    /**
     * Every mode round-trips, its algorithm identifier reads back to the same mode, salt and
     * count, and a wrong password fails with CipherException where padding can show it.
     */
    @Test
    public void everyModeRoundTripsThroughItsAlgID() throws Exception {
        for (int mode = 0; mode < 12; mode++) {
            PKCS5 enc = new PKCS5("pw", mode, rbs("salt"));
            enc.setCount(5);
            byte[] ct = enc.encrypt(DATA);
            PKCS5 dec = new PKCS5();
            // The decryptor learns the mode, salt and count only from the re-parsed identifier.
            dec.inputAlgID(new ASN1Sequence(Utils.toStream(enc.outputAlgIDASN1())));
            assertEquals(mode, dec.getMode());
            assertEquals(5, dec.getCount());
            assertArrayEquals(enc.getSalt(), dec.getSalt());
            dec.setPassword("pw");
            assertArrayEquals(PKCS5.modeString(mode), DATA, dec.decrypt(ct));
            if (mode == 1 || mode == 2) {
                continue; // RC4 has no padding to check
            }
            dec.setPassword("pW");
            try {
                dec.decrypt(ct);
                fail("wrong password accepted in mode " + mode);
            } catch (CipherException expected) {
            }
        }
    }

    /** PBES1 with MD5 and DES (mode 0) agrees with openssl enc -des-cbc -md md5 (one iteration). */
    @Test
    public void md5DesMatchesOpenSSL() throws Exception {
        // There is no random source; the salt is set directly below.
        PKCS5 p = new PKCS5("secret", 0, null);
        p.setSalt(HexFormat.of().parseHex("0102030405060708"));
        p.setCount(1);
        byte[] ct = HexFormat.of().parseHex("d79bc22219ea5b7e992b598bbd4a3e4e");
        assertArrayEquals("hello pbes1".getBytes(), p.decrypt(ct));
        // With a fixed salt and count, encryption is deterministic and must reproduce the OpenSSL
        // bytes exactly.
        assertArrayEquals(ct, p.encrypt("hello pbes1".getBytes()));
    }

    /** Encrypting without a password is a CipherException; modeString names plain data and unknown modes. */
    @Test
    public void missingPasswordAndModeNames() throws Exception {
        try {
            new PKCS5(3, rbs("x")).encrypt(DATA);
            fail("encrypted without a password");
        } catch (CipherException expected) {
        }
        assertEquals("plain data", PKCS5.modeString(-2));
        assertEquals("pbeWithSHAAnd3-KeyTripleDES-CBC", PKCS5.modeString(3));
        assertEquals("pbeWithMD5AndDES-CBC", PKCS5.modeString(0));
        // An unknown mode still gives some text rather than null.
        assertNotNull(PKCS5.modeString(99));
    }
}
