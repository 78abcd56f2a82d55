package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * An X.500 distinguished name: RDNSequence ::= SEQUENCE OF RelativeDistinguishedName.
 * Two names are equal when their DER encodings are. The string form follows RFC 4514 in
 * reverse encoding order, e.g. "CN=Test, O=Org, C=US" for the RDNs C, O, CN; attribute types
 * use the OIDManager's short names, or the dotted OID where there is none.
 */
public class X500Name implements ASN1Object, Entity {

    /**
     * toString escapes these characters anywhere in a value. A space is escaped only at the start
     * or end.
     */
    private static final String SPECIALS = ",+\"\\<>;=#";
    /**
     * These are the punctuation characters allowed in a PrintableString, besides letters and
     * digits.
     */
    private static final String PRINTABLE = " '()+,-./:=?";

    private Vector rdns = new Vector();
    /**
     * This is the cached encoding. input clears it, and the String constructor leaves it null to
     * be built on first use.
     */
    private ASN1Sequence contents;

    /**
     * Reads one Name.
     *
     * @param in the stream at the SEQUENCE.
     * @exception IOException on a malformed encoding.
     */
    public X500Name(InputStream in) throws IOException {
        input(in);
    }

    /**
     * Makes the name from a decoded RDNSequence.
     *
     * @param seq the SEQUENCE OF RelativeDistinguishedName.
     * @exception IOException on a malformed encoding.
     */
    public X500Name(ASN1Sequence seq) throws IOException {
        input(Utils.toStream(seq));
    }

    /**
     * Parses a string such as "CN=Test, O=Org, C=US". RDNs are separated by commas (or
     * semicolons), multi-valued RDNs join their values with "+", and the first RDN of the string
     * is the last one encoded. Attribute types are short names known to the OIDManager (case
     * ignored) or dotted OIDs; "\" escapes the next character (an escaped space is kept at either
     * end of a value) and "#" starts a hex DER value.
     * C is written as a PrintableString, Email and DC as IA5String, others as PrintableString if
     * printable, else as UTF8String.
     *
     * @param dn the name.
     * @exception InvalidFormatException if the string is malformed or names an unknown type.
     */
    public X500Name(String dn) {
        Vector atvs = new Vector();
        StringBuffer type = new StringBuffer();
        StringBuffer value = new StringBuffer();
        StringBuffer cur = type;
        boolean hex = false;
        int escaped = 0; // the value's length up to its last escaped character
        int n = dn.length();
        // i runs up to n inclusive, and that extra step acts as a final ',' so the last RDN is
        // flushed.
        for (int i = 0; i <= n; ++i) {
            char c = i < n ? dn.charAt(i) : ',';
            // A backslash as the last character escapes nothing and is kept as text.
            if (c == '\\' && i + 1 < n) {
                cur.append(dn.charAt(++i));
                // Trailing-space trimming stops at this length, so "CN=a\ " keeps "a ".
                escaped = cur.length();
            } else if (c == '=' && cur == type) {
                cur = value;
                escaped = 0;
                while (i + 1 < n && dn.charAt(i + 1) == ' ') {
                    ++i;
                }
                // The '#' stays in the value, so makeAttribute starts its hex digits at index 1.
                hex = i + 1 < n && dn.charAt(i + 1) == '#';
            } else if (c == ',' || c == ';' || c == '+') {
                if (cur != value) {
                    // Only an all-blank string gives a name with no RDNs. A trailing separator, as
                    // in "CN=a,", throws.
                    if (type.toString().trim().length() == 0 && i == n && rdns.isEmpty() && atvs.isEmpty()) {
                        break;
                    }
                    throw new InvalidFormatException("Missing '=' in " + dn);
                }
                int end = value.length();
                // Trailing characters up to ' ' are dropped, but never an escaped one.
                while (end > escaped && value.charAt(end - 1) <= ' ') {
                    --end;
                }
                atvs.addElement(makeAttribute(type.toString().trim(), value.substring(0, end), hex));
                if (c != '+') {
                    // The string lists the last RDN first, so each RDN is prepended; "CN=Test,
                    // O=Org, C=US" encodes C, O, CN.
                    rdns.insertElementAt(new X500RDN(atvs), 0);
                    atvs = new Vector();
                }
                type.setLength(0);
                value.setLength(0);
                cur = type;
            } else {
                cur.append(c);
            }
        }
    }

    private static AttributeTypeAndValue makeAttribute(String name, String value, boolean hex) {
        ASN1ObjectID type = OIDManager.getOIDManager().getAttributeType(name);
        if (type == null) {
            // An unknown name must be a dotted OID starting with a digit. An empty type, as in
            // "=x", is rejected.
            if (name.length() == 0 || "0123456789".indexOf(name.charAt(0)) < 0) {
                throw new InvalidFormatException("Unknown attribute type " + name);
            }
            type = new ASN1ObjectID(name);
        }
        if (hex) {
            // The value starts with '#', so "#0500" gives (5-1)/2 = 2 bytes.
            byte[] b = new byte[(value.length() - 1) / 2];
            try {
                for (int i = 0; i < b.length; ++i) {
                    b[i] = (byte) Integer.parseInt(value.substring(1 + 2 * i, 3 + 2 * i), 16);
                }
                // The bytes must form one DER object, and its own tag is kept.
                return new AttributeTypeAndValue(type, ASN1Utils.inputASN1Object(b));
            } catch (NumberFormatException e) {
                throw new InvalidFormatException(e.toString());
            } catch (IOException e) {
                throw new InvalidFormatException(e.toString());
            }
        }
        int tag;
        if (type.equals(PKIX.emailAddress) || type.equals(PKIX.id_domainComponent)) {
            tag = ASN1.IA5STRING;
        } else if (type.equals(PKIX.id_at_countryName) || isPrintable(value)) {
            tag = ASN1.PRINTABLESTRING;
        } else {
            tag = ASN1.UTF8STRING;
        }
        return new AttributeTypeAndValue(type, new ASN1String(value, tag));
    }

    private static boolean isPrintable(String s) {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                  || PRINTABLE.indexOf(c) >= 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two names are equal when their DER encodings are.
     */
    public boolean equals(Object o) {
        // Encodings are compared, so the same text written once as PrintableString and once as
        // UTF8String makes two unequal names.
        return o instanceof X500Name && Utils.areEqual(Utils.toBytes(this), Utils.toBytes((X500Name) o));
    }

    /**
     * A hash of the DER encoding, consistent with equals.
     */
    public int hashCode() {
        return Arrays.hashCode(Utils.toBytes(this));
    }

    /**
     * The string form, e.g. "CN=Test, O=Org, C=US": RDNs from last to first joined by ", ",
     * values of one RDN joined by "+", string values as their text with the characters
     * ,+"\&lt;&gt;;=# escaped by "\", other values as "#" and their DER in hex.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        OIDManager om = OIDManager.getOIDManager();
        for (int i = rdns.size() - 1; i >= 0; --i) {
            Vector atvs = ((X500RDN) rdns.elementAt(i)).elements();
            for (int j = 0; j < atvs.size(); ++j) {
                AttributeTypeAndValue atv = (AttributeTypeAndValue) atvs.elementAt(j);
                String name = om.getAttributeName(atv.getType());
                buf.append(name != null ? name : atv.getType().toStringCompact()).append('=');
                if (atv.getValue() instanceof ASN1String) {
                    String v = ((ASN1String) atv.getValue()).getValue();
                    for (int k = 0; k < v.length(); ++k) {
                        if (SPECIALS.indexOf(v.charAt(k)) >= 0
                            || (v.charAt(k) == ' ' && (k == 0 || k == v.length() - 1))) {
                            buf.append('\\');
                        }
                        buf.append(v.charAt(k));
                    }
                } else {
                    // A non-string value is printed as '#' followed by its whole DER in hex, which
                    // the String constructor reads back as the same object.
                    buf.append('#').append(Utils.toHexString(Utils.toBytes(atv.getValue())));
                }
                if (j < atvs.size() - 1) {
                    buf.append('+');
                }
            }
            if (i > 0) {
                buf.append(", ");
            }
        }
        return buf.toString();
    }

    /**
     * Reads the RDNSequence.
     */
    public void input(InputStream in) throws IOException {
        ASN1SequenceInputStream sin = new ASN1SequenceInputStream(in);
        // Earlier RDNs are replaced. Clearing contents makes output re-encode the RDNs just read
        // instead of copying the source bytes.
        rdns = new Vector();
        while (sin.hasMoreData()) {
            rdns.addElement(new X500RDN(sin));
        }
        sin.terminate();
        contents = null;
    }

    /**
     * Writes the DER SEQUENCE.
     */
    public void output(OutputStream out) throws IOException {
        toASN1Sequence().output(out);
    }

    /**
     * The length of the encoding.
     */
    public int length() {
        return toASN1Sequence().length();
    }

    private ASN1Sequence toASN1Sequence() {
        if (contents == null) {
            ASN1Sequence s = new ASN1Sequence();
            for (int i = 0; i < rdns.size(); ++i) {
                s.addElement((X500RDN) rdns.elementAt(i));
            }
            contents = s;
        }
        return contents;
    }
}
