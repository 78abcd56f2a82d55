/*
 * Checks that an SPKAC built from an RSA key pair and a challenge survives a Base64 round trip
 * with its challenge and public key intact. Parsing throws `IOException` when the expected
 * challenge differs or when the signed challenge bytes have been altered.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixvetro.crypto.KeyPair;
import com.ixvetro.utils.Utils;

import java.io.IOException;

import org.junit.Test;

public class SPKACTest {

    /** An SPKAC from a key pair and a challenge, through Base64 and back, verified. */
    @Test
    public void roundTripsAndChecksChallenge() throws Exception {
        KeyPair keys = X509Test.rsaKeys();
        String base64 = new SPKAC("challenge", keys).toBase64();
        SPKAC back = new SPKAC("challenge", base64);
        assertEquals("challenge", back.getChallenge());
        assertArrayEquals(Utils.toBytes(keys.getPublic()), Utils.toBytes(back.getPublicKey()));
        // Re-encoding the parsed SPKAC gives the same Base64 text.
        assertEquals(base64, back.toBase64());
        try {
            new SPKAC("other", base64);
            fail();
        } catch (IOException expected) {
        }
        byte[] der = Utils.fromBase64(base64);
        // The first letter of the challenge inside the DER is changed to `C`. The text now matches
        // `Challenge`, but the signature was made over the original, so parsing must still fail.
        der[new String(der, "ISO-8859-1").indexOf("challenge")] = 'C';
        try {
            new SPKAC("Challenge", Utils.toBase64(der));
            fail();
        } catch (IOException expected) {
        }
    }
}
