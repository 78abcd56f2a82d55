package com.ixvetro.ASN1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ASN1StringTest {

    @Test
    public void constructedFormsJoinTheirChunks() throws IOException {
        // Constructed IA5String, definite then indefinite length, each followed by a NULL that
        // must still be read after it.
        for (String s : new String[] {"360816024142160243440500", "3680160241421602434400000500"}) {
            InputStream is = ASN1UtilsTest.in(s);
            // The chunks are joined into one string value.
            assertEquals("IA5String \"ABCD\"", ASN1Utils.inputASN1Object(is).toString());
            // Reading the following NULL shows the whole constructed string, end-of-contents
            // included, was consumed.
            assertTrue(ASN1Utils.inputASN1Object(is) instanceof ASN1Null);
        }
        // Constructed OCTET STRING with indefinite length.
        assertEquals("010203", Utils.toHexString(
            ASN1OctetString.inputValue(ASN1UtilsTest.in("248004020102040103 0000".replace(" ", "")))));
        // Every chunk must carry the outer string tag.
        try {
            // A chunk with another string tag must give ASN1FormatException rather than being
            // joined.
            ASN1String.inputValue(ASN1UtilsTest.in("3604130241 42".replace(" ", "")));
            fail("chunk of another string type accepted");
        } catch (ASN1FormatException expected) {
        }
    }
}
