package com.ixvetro.ASN1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

import org.junit.Test;

public class ASN1BitStringTest {

    @Test
    public void bitLengthKeepsTrailingClearBits() throws IOException {
        // Nine bits with bits 0 and 8 set: two bytes, seven unused bits.
        ASN1BitString b = new ASN1BitString(9);
        b.setBit(0);
        b.setBit(8);
        // The bit-count constructor keeps the declared length, including the clear trailing bits.
        assertEquals("0303078080", Utils.toHexString(Utils.toBytes(b)));
        // Ten bits with only bit 0 set keep their clear tail.
        ASN1BitString r = new ASN1BitString(ASN1UtilsTest.in("0303068000"));
        assertEquals(10, r.bitLength());
        assertTrue(r.testBit(0));
        assertFalse(r.testBit(9));
        // The BigInteger form round-trips through intValue.
        ASN1BitString v = new ASN1BitString(BigInteger.valueOf(3));
        assertEquals("03020003", Utils.toHexString(Utils.toBytes(v)));
        // The value must survive encoding and decoding through intValue.
        assertEquals(3, new ASN1BitString(Utils.toStream(v)).intValue());
        // An unused-bits count above 7, or with no bytes, is malformed.
        for (String s : new String[] {"03020800", "030101"}) {
            try {
                // Each input must fail with ASN1FormatException; any other IOException escapes and
                // fails the test.
                ASN1BitString.inputValue(ASN1UtilsTest.in(s));
                fail(s);
            } catch (ASN1FormatException expected) {
            }
        }
    }
}
