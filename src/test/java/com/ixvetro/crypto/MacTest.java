package com.ixvetro.crypto;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class MacTest {

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    private static byte[] fill(int len, int value) {
        byte[] b = new byte[len];
        Arrays.fill(b, (byte) value);
        return b;
    }

    private static final String DATA6 = "Test Using Larger Than Block-Size Key - Hash Key First";

    /**
     * RFC 2202 test cases 1, 2 and 6 (6 has a key longer than the block), with one HMAC
     * object per algorithm re-keyed between cases.
     */
    @Test
    public void hmacRfc2202() throws Exception {
        // One object per algorithm: each setKey must fully replace the previous key, or the later
        // cases would give other MACs.
        HMAC md5 = (HMAC) MessageDigest.getInstance(AlgID.hmacMD5);
        md5.setKey(fill(16, 0x0b));
        assertEquals("9294727a3638bb1c13f48ef8158bfc9d", hex(md5.computeDigest("Hi There".getBytes())));
        md5.setKey("Jefe".getBytes());
        assertEquals("750c783e6ab0b503eaa86e310a5db738",
                     hex(md5.computeDigest("what do ya want for nothing?".getBytes())));
        // An 80-byte key is longer than the 64-byte block of MD5 and SHA-1, so HMAC hashes it down
        // first.
        md5.setKey(fill(80, 0xaa));
        assertEquals("6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd", hex(md5.computeDigest(DATA6.getBytes())));

        HMAC sha1 = (HMAC) MessageDigest.getInstance(AlgID.hmacSHA);
        sha1.setKey(fill(20, 0x0b));
        assertEquals("b617318655057264e28bc0b6fb378c8ef146be00",
                     hex(sha1.computeDigest("Hi There".getBytes())));
        sha1.setKey("Jefe".getBytes());
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                     hex(sha1.computeDigest("what do ya want for nothing?".getBytes())));
        sha1.setKey(fill(80, 0xaa));
        assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112",
                     hex(sha1.computeDigest(DATA6.getBytes())));
    }

    /**
     * Password-based MAC (base key = SHA-1(password || salt) hashed 999 more times, then
     * HMAC-SHA1), through its PBMacAlgID; a new password gives the new MAC on the same object.
     */
    @Test
    public void passwordBasedMac() throws Exception {
        PBMacAlgID id = new PBMacAlgID(HexFormat.of().parseHex("0001020304050607"), AlgID.sha1,
                                       BigInteger.valueOf(1000), AlgID.hmacSHA);
        PasswordBasedMAC mac = (PasswordBasedMAC) MessageDigest.getInstance(id);
        mac.setPassword("secret".getBytes());
        assertEquals("f37211ccc98864640df174d179336820bb7c8ee9",
                     hex(mac.computeDigest("message".getBytes())));
        mac.setPassword("other".getBytes());
        assertEquals("92a08eec5f3082f6c296aaca41f53af760ce676e",
                     hex(mac.computeDigest("message".getBytes())));
        // New parameters after use: the MAC follows them, and so does the identifier announced.
        mac.getAlgID();
        mac.setSalt(HexFormat.of().parseHex("0102030405060708"));
        mac.setCount(5);
        mac.setOwfAlgID(AlgID.md5);
        mac.setMacAlgID(AlgID.hmacMD5);
        byte[] sent = mac.computeDigest("message".getBytes());
        // HMAC-MD5 gives 16 bytes, so the change of MAC algorithm took effect.
        assertEquals(16, sent.length);
        // The receiver learns the salt, count and both algorithms only from the identifier; it
        // gets the password separately.
        PasswordBasedMAC receiver = (PasswordBasedMAC) MessageDigest.getInstance(mac.getAlgID());
        receiver.setPassword("other".getBytes());
        assertEquals(5, receiver.getCount());
        assertEquals(hex(sent), hex(receiver.computeDigest("message".getBytes())));
    }

    /**
     * An identifier with NULL parameters takes the defaults, as one without; a copy made before
     * the salt and base key exist gives the same MAC as the original.
     */
    @Test
    public void passwordBasedMacDefaultsAndEarlyClone() throws Exception {
        AlgorithmIdentifier nullParams = new AlgorithmIdentifier(AlgID.PasswordBasedMac.getOID(),
                                                                 new com.ixvetro.ASN1.ASN1Null());
        // NULL parameters must read like absent ones, so the default iteration count applies.
        PasswordBasedMAC mac = new PasswordBasedMAC(nullParams, "secret".getBytes());
        assertEquals(PasswordBasedMAC.DEFAULT_ITER_COUNT, mac.getCount());
        // The clone is made before any salt is set. Both then take the same all-zero 8-byte salt
        // and must give the same MAC.
        PasswordBasedMAC copy = (PasswordBasedMAC) mac.clone();
        mac.setSalt(new byte[8]);
        copy.setSalt(new byte[8]);
        assertEquals(hex(mac.computeDigest("message".getBytes())), hex(copy.computeDigest("message".getBytes())));
    }
}
