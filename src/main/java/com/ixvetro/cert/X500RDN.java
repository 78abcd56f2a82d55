package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * A relative distinguished name: SET SIZE (1..MAX) OF AttributeTypeAndValue, written as a DER
 * SET OF. The encoding is cached until input clears it.
 */
public class X500RDN implements ASN1Object {

    private Vector values = new Vector();
    private ASN1Set contents;

    /**
     * Holds the given AttributeTypeAndValue elements, put in the DER SET OF order (ascending
     * encodings) in which input reads them back.
     */
    X500RDN(Vector values) {
        // The given Vector is sorted by the unsigned bytes of each encoding and kept itself, not
        // copied, so the caller must not reuse it. X500Name starts a new Vector after each RDN.
        values.sort((a, b) -> Arrays.compareUnsigned(Utils.toBytes((ASN1Object) a), Utils.toBytes((ASN1Object) b)));
        this.values = values;
    }

    /**
     * Reads one RelativeDistinguishedName.
     *
     * @param in the stream at the SET.
     * @exception IOException on a malformed encoding.
     */
    public X500RDN(InputStream in) throws IOException {
        input(in);
    }

    /**
     * The AttributeTypeAndValue elements, in the order of their encoding.
     */
    Vector elements() {
        return values;
    }

    /**
     * Reads the SET; each element is an AttributeTypeAndValue.
     */
    public void input(InputStream in) throws IOException {
        ASN1SetInputStream sin = new ASN1SetInputStream(in);
        // Values keep the order they are read in and are not sorted again.
        values = new Vector();
        while (sin.hasMoreData()) {
            values.addElement(new AttributeTypeAndValue(sin));
        }
        sin.terminate();
        contents = null;
    }

    /**
     * Writes the DER SET OF.
     */
    public void output(OutputStream out) throws IOException {
        toASN1Set().output(out);
    }

    /**
     * The length of the encoding.
     */
    public int length() {
        return toASN1Set().length();
    }

    private ASN1Set toASN1Set() {
        if (contents == null) {
            // The set is built once from the current order. Later changes made through elements()
            // are not seen until input clears the cache.
            contents = new ASN1Set(values.elements());
        }
        return contents;
    }
}
