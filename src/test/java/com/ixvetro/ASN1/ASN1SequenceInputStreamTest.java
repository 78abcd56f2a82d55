package com.ixvetro.ASN1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class ASN1SequenceInputStreamTest {

    /** SEQUENCE { OID 2.5.29.19, [1] IMPLICIT BOOLEAN TRUE, [2] IMPLICIT SEQUENCE { INTEGER 5 },
     *  OCTET STRING 01 }, in DER and with indefinite lengths. */
    static final String[] INPUTS = {
        "3010060355 1d13 8101ff a203020105 040101",
        "3080060355 1d13 8101ff a280020105 0000 040101 0000",
    };

    @Test
    public void readsFieldByField() throws IOException {
        for (String s : INPUTS) {
            byte[] b = ASN1UtilsTest.hex(s.replace(" ", ""));
            ASN1SequenceInputStream in =
                new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(b));
            assertEquals("2.5.29.19", new ASN1ObjectID(in).toStringCompact());
            // The test expects the next field's tag number to be reported before that field is
            // read.
            assertEquals(1, in.getCurrentTag());
            in.setCurrentTag(1);
            assertTrue(ASN1Boolean.inputValue(in));
            assertEquals(2, in.getCurrentTag());         // optional [0] absent
            in.setCurrentTag(ASN1.SEQUENCE);             // constructed bit kept
            ASN1SequenceInputStream inner = new ASN1SequenceInputStream(in);
            assertEquals(5, ASN1Integer.inputValue(inner).intValue());
            // The inner sequence is ended before the outer one continues, so its end-of-contents
            // in the indefinite input is consumed.
            inner.terminate();
            assertEquals(4, in.getCurrentTag());
            assertEquals("01", Utils.toHexString(ASN1OctetString.inputValue(in)));
            assertEquals(-1, in.getCurrentTag());        // at the end, not an EOC read as tag 0
            in.terminate();
        }
        // A field left unread makes terminate fail.
        ASN1SequenceInputStream in = new ASN1SequenceInputStream(
            new UnsyncByteArrayInputStream(ASN1UtilsTest.hex(INPUTS[0].replace(" ", ""))));
        new ASN1ObjectID(in);
        try {
            in.terminate();
            fail("leftover content accepted");
        } catch (ASN1FormatException expected) {
        }
        // A length one byte past the end of the data is not accepted.
        ASN1UtilsTest.assertFails(EOFException.class, "3004020105", is -> {
            ASN1SequenceInputStream s = new ASN1SequenceInputStream(is);
            ASN1Integer.inputValue(s);
            s.getCurrentTag();
            s.terminate();
        });
    }
}
