/*
 * Checks round trips of name structures between their string form, DER bytes and objects. For
 * `X500Name` and `GeneralNames` the encodings are compared against fixed hex, then parsed back and
 * compared for equality and hash codes. `CRLDistPointName`, `IssuerAndSerialNo`, `AttributeSet`,
 * `Attribute` and `AttributeTypeAndValueList` are also encoded or parsed back. The cases cover
 * escaping, multi-valued RDNs, BER indefinite lengths and values added after an encoding was first
 * computed.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.HexFormat;
import java.util.Vector;

import org.junit.Test;

public class NamesTest {

    /**
     * Wraps DER bytes as a stream, since the parsing constructors take streams.
     */
    private static ByteArrayInputStream in(byte[] der) {
        return new ByteArrayInputStream(der);
    }

    /** X500Name from and to its string form, equal after a DER round trip. */
    @Test
    public void x500NameStringAndDER() throws Exception {
        X500Name name = new X500Name("CN=Test, O=Org, C=US");
        byte[] der = Utils.toBytes(name);
        assertEquals("302a310b3009060355040613025553310c300a060355040a13034f7267"
                     + "310d300b0603550403130454657374", Utils.toHexString(der));
        X500Name back = new X500Name(in(der));
        assertEquals(name, back);
        assertEquals(name.hashCode(), back.hashCode());
        assertEquals("CN=Test, O=Org, C=US", back.toString());
        // The names differ only in the country value, which is enough to make them unequal.
        assertNotEquals(name, new X500Name("CN=Test, O=Org, C=DE"));

        // Lower-case short names, an escaped comma, UTF8String, a multi-valued RDN, IA5String
        // for Email and DC, a dotted OID and a hex value.
        X500Name mixed = new X500Name("cn=J\\, Müller+Email=j@example.com, DC=example, 2.5.4.5=42, OU=#0c0141");
        assertEquals("3063310a3008060355040b0c0141310b30090603550405130234323117301506"
                     + "0a0992268993f22c64011916076578616d706c65312f301106035504030c0a4a"
                     + "2c204dc3bc6c6c6572301a06092a864886f70d010901160d6a406578616d706c"
                     + "652e636f6d", Utils.toHexString(Utils.toBytes(mixed)));
        X500Name mixedBack = new X500Name(in(Utils.toBytes(mixed)));
        assertEquals(mixed, mixedBack);
        // Lower-case `cn` prints as `CN`. The hex value `#0c0141` is stored as an encoded value
        // and prints back as its text `A`. The escaped comma keeps its backslash in the output.
        assertEquals("CN=J\\, Müller+Email=j@example.com, DC=example, 2.5.4.5=42, OU=A", mixedBack.toString());
        // The printed form must parse to a name that prints the same way, so `toString` output is
        // valid input.
        assertEquals(mixedBack.toString(), new X500Name(mixedBack.toString()).toString());
        // A multi-valued RDN prints in its DER order however it was made; escaped spaces stay.
        X500Name multi = new X500Name("CN=Jane+OU=Dev, O=Org, C=US");
        // DER orders the members of a SET by their encodings, so OU comes before CN here even
        // though CN was written first.
        assertEquals("OU=Dev+CN=Jane, O=Org, C=US", multi.toString());
        assertEquals(multi.toString(), new X500Name(in(Utils.toBytes(multi))).toString());
        // Unescaped spaces at either end of a value are trimmed and escaped ones kept. For
        // example, `trail\  ` keeps the escaped space and drops the plain one after it.
        assertEquals("CN=trail\\ , O=\\ lead, C=US", new X500Name("CN=trail\\  , O= \\ lead, C=US").toString());
        try {
            // An unknown short attribute name is rejected with `InvalidFormatException`, not
            // passed through.
            new X500Name("XX=unknown");
            fail();
        } catch (InvalidFormatException expected) {
        }
    }

    /** GeneralNames, IssuerAndSerialNo, AttributeSet and AttributeTypeAndValueList round trips. */
    @Test
    public void buildingBlocks() throws Exception {
        // The constructor yields a directory name and an email name. The two additions bring the
        // total to the four checked below.
        GeneralNames names = new GeneralNames(new X500Name("CN=Dir, C=US"), "a@example.com");
        names.addGeneralName(new GeneralName(GeneralName.Type.DNS_NAME, "www.example.com"));
        names.addGeneralName(new GeneralName(GeneralName.Type.URI, "http://example.com/"));
        byte[] der = Utils.toBytes(names);
        // The context tags a4, 81, 82 and 86 are the GeneralName choices for directoryName,
        // rfc822Name, dNSName and URI. The directory name is explicitly tagged, so its inner
        // SEQUENCE stays in the bytes.
        assertEquals("3054a41d301b310b3009060355040613025553310c300a060355040313034469"
                     + "72810d61406578616d706c652e636f6d820f7777772e6578616d706c652e636f"
                     + "6d8613687474703a2f2f6578616d706c652e636f6d2f", Utils.toHexString(der));
        GeneralNames namesBack = new GeneralNames(in(der));
        assertEquals(4, namesBack.size());
        for (int i = 0; i < 4; ++i) {
            assertEquals(names.generalNameAt(i), namesBack.generalNameAt(i));
            assertEquals(names.generalNameAt(i).hashCode(), namesBack.generalNameAt(i).hashCode());
        }
        // The directory name is parsed back into an `X500Name`, not left as raw bytes.
        assertTrue(namesBack.generalNameAt(0).getValue() instanceof X500Name);
        Vector mail = new Vector();
        mail.addElement("a@example.com");
        // Only the email entry is returned, out of the four names of different types.
        assertEquals(mail, namesBack.getRFC822Names());
        // A name added after encoding is in the next encoding.
        CRLDistPointName dp = new CRLDistPointName(names.generalNameAt(2));
        // Same pattern as for the revoked entry: the length is cached before the second name is
        // added, and the next encoding must still hold both names.
        dp.length();
        dp.addGeneralName(names.generalNameAt(3));
        assertEquals(2, new CRLDistPointName(in(Utils.toBytes(dp))).getFullName().size());

        X509 cert = new X509(X509Test.resource("openssl.der"));
        IssuerAndSerialNo isn = new IssuerAndSerialNo(cert);
        IssuerAndSerialNo isnBack = new IssuerAndSerialNo(in(isn.getEncoded()));
        assertEquals(isn, isnBack);
        assertEquals(cert.getIssuer(), isnBack.getIssuer());

        ASN1ObjectID challenge = new ASN1ObjectID("1.2.840.113549.1.9.7");
        AttributeSet set = new AttributeSet();
        set.addAttribute(challenge, new ASN1String("secret", ASN1.PRINTABLESTRING));
        // Two values added for the same type share one attribute, so the set has two attributes:
        // the challenge and the email with two values.
        set.addAttributeValue(PKIX.emailAddress, new ASN1String("a@example.com"));
        set.addAttributeValue(PKIX.emailAddress, new ASN1String("b@example.com"));
        AttributeSet setBack = new AttributeSet(in(Utils.toBytes(set)));
        assertEquals(2, setBack.size());
        assertEquals(2, setBack.getAttributeValues(PKIX.emailAddress).size());
        assertEquals("secret", ((ASN1String) setBack.getAttributeValues(challenge).elementAt(0)).getValue());

        // An attribute whose value SET has indefinite length inside a definite SEQUENCE.
        Attribute ber = new Attribute(in(HexFormat.of().parseHex("300f0603550403318013014113014200000000")));
        assertEquals(2, ber.size());

        AttributeTypeAndValueList list = new AttributeTypeAndValueList();
        list.addAttribute(PKIX.id_at_commonName, new ASN1String("x", ASN1.PRINTABLESTRING));
        list.addAttribute(PKIX.id_at_organizationName, new ASN1String("y", ASN1.PRINTABLESTRING));
        byte[] listDer = Utils.toBytes(list);
        AttributeTypeAndValueList listBack = new AttributeTypeAndValueList(in(listDer));
        assertEquals(2, listBack.size());
        assertEquals(PKIX.id_at_commonName, listBack.elementAt(0).getType());
        assertEquals("y", ((ASN1String) listBack.getAttributeValue(PKIX.id_at_organizationName)).getValue());
        // Re-encoding the parsed list gives the same bytes, so element order and string types
        // survive the round trip.
        assertArrayEquals(listDer, Utils.toBytes(listBack));
    }
}
