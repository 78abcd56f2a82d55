/*
 * Holds one X509 certificate as a PKCS12 bag and converts it to and from ASN.1. input unwraps the
 * tagged bag value, checks the certificate type identifier and parses the inner octet string into
 * an X509. outputASN1 builds the same structure in reverse and caches it in contents. Every change
 * calls reset, which drops that cache and passes up to the owning PKCS12Safe so that the safe's
 * cached encoding is rebuilt as well.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * cert bag
 * @see PKCS12Bag
 **/
public class PKCS12CertBag extends PKCS12Bag {

    /**
     * Owning safe. It may be null, in which case reset clears only this bag's cache.
     */
    private PKCS12Safe parent;

    private X509 cert;

    /**
     * Cached encoding built by outputASN1. Null means the next output or length call rebuilds it
     * from cert and the attributes.
     */
    private ASN1Sequence contents;

    public PKCS12CertBag(PKCS12Safe ps) {
        super();
        parent=ps;
    }

    public PKCS12CertBag(PKCS12Safe ps,X509 cert) {
        this(ps);
        this.cert=cert;
    }

    public PKCS12CertBag(PKCS12Safe ps,InputStream in) throws IOException {
        // The parent is assigned before input runs, so the reset inside input already reaches the
        // safe.
        this(ps);
        input(in);
    }

    public PKCS12CertBag(PKCS12Safe ps,ASN1Sequence in) throws IOException {
        this(ps);
        input(in);
    }

    /** @see #PKCS12Bag.reset **/
    void reset() {
        contents=null;
        if (parent!=null) parent.reset();
    }

    /** @see #PKCS12Bag.input **/
    public void input(InputStream in) throws IOException {
        input(new ASN1Sequence(in));
    }

    public void input(ASN1Sequence in) throws IOException {
        // The cache is cleared before parsing, so it is dropped even when the input turns out to
        // be malformed.
        reset();
        try {
            // Element 1 of the bag is a tag-0 wrapper. Its first child is the inner sequence of
            // (certificate type identifier, tagged certificate value).
            ASN1Sequence bag=(ASN1Sequence)
                ((ASN1GenericConstructed) in.elementAt(1)).elementAt(0);
            ASN1ObjectID valID=(ASN1ObjectID) bag.elementAt(0);
            // Only this one certificate type identifier is accepted. Any other type is rejected
            // rather than kept as opaque data.
            if (!valID.equals(ASN1Utils.pkcsID,9,22,1)) {
                throw new IOException("Unsupported certificate type "+valID);
            }
            ASN1GenericConstructed certSq=
                (ASN1GenericConstructed) bag.elementAt(1);
            // The certificate bytes sit in an octet string inside a second tag-0 wrapper. They are
            // parsed from memory into a new X509.
            cert=new X509(new UnsyncByteArrayInputStream(
                                  ((ASN1OctetString) certSq.elementAt(0))
                                  .getValue()));       
        } catch (ClassCastException e) {
            // A wrong element type or a missing element means the structure does not match the
            // expected layout, so both are rethrown as ASN1FormatException.
            throw new ASN1FormatException(e.toString());
        } catch (IndexOutOfBoundsException e) {
            throw new ASN1FormatException(e.toString());
        }
    }

    /** @see #PKCS12Bag.output **/
    public void output(OutputStream out) throws IOException {
        outputASN1().output(out);
    }

    private ASN1Sequence outputASN1() {
        // The cached encoding is reused until reset clears it.
        if (contents!=null) return contents;
        ASN1Sequence bag=new ASN1Sequence();
        bag.addElement(new ASN1ObjectID(ASN1Utils.pkcsID,12,10,1,3));
        ASN1Sequence certSq=new ASN1Sequence();
        certSq.addElement(new ASN1ObjectID(ASN1Utils.pkcsID,9,22,1));
        // The certificate is serialised to bytes and wrapped as an octet string, which is the form
        // input reads back.
        certSq.addElement(new ASN1GenericConstructed(
                              new ASN1OctetString(Utils.toBytes(cert)),0));
        bag.addElement(new ASN1GenericConstructed(certSq,0));
        ASN1Set attrSq=outputAttrsASN1();
        // The attribute set is appended only when outputAttrsASN1 returns one.
        if (attrSq!=null) bag.addElement(attrSq);
        contents=bag;
        return bag;
    }

    public int length() {
        // The length comes from the full encoding, so the first call also builds and caches it.
        return outputASN1().length();
    }

    /** Get the cert contained in this bag **/
    public X509 getCert() {
        return cert;
    }

    /** Set the cert contained in this bag **/
    public void setCert(X509 cert) {
        this.cert=cert;
        // reset runs after the assignment, so the next output encodes the new certificate.
        reset();
    }

    public String toString() {
        String s="";
        if (friendlyName!=null) {
            s+="friendlyName = \""+friendlyName+"\", ";
        }
        if (localKeyID!=null) {
            s+="localKeyID = "+Utils.toHexString(localKeyID)+", ";
        } 
        // Requires cert to be set; the bag's attributes come first in the text, then the
        // certificate.
        s+=cert.toString();
        return s;
    }
}
