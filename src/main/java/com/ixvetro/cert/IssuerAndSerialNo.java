package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Identifies a certificate by its issuer DN and serial number, encoded as SEQUENCE { issuer,
 * serialNumber } in that order.
 */
public final class IssuerAndSerialNo implements ASN1Object {

    /**
     * Create an <code>IssuerAndSerialNo</code> from an
     * <code>issuer</code> and a <code>serialNo</code>
     *
     * @param issuer the issuer DN
     * @param serialNo the certificate serial number
     */
    public IssuerAndSerialNo(X500Name issuer, BigInteger serialNo) {
        this.issuer = issuer;
        this.serialNo = serialNo;
    }

    /**
     * Create an <code>IssuerAndSerialNo</code> from the given certificate
     *
     * @param x the X.509 certificate
     */
    public IssuerAndSerialNo(X509 x) {
        // Copies only the issuer and serial from the certificate; no reference to the certificate
        // is kept.
        this(x.getIssuer(), x.getSerialNo());
    }

    /**
     * Read in an <code>IssuerAndSerialNo</code>
     *
     * @param i the stream containing the <code>IssuerAndSerialNo</code>
     * @exception java.io.IOException Stream read/ASN.1 format error
     */
    public IssuerAndSerialNo(InputStream i) throws IOException {
        input(i);
    }

    /**
     * Get the <code>Issuer</code> in this <code>IssuerAndSerialNo</code>
     *
     * @return the <code>Issuer</code>
     */
    public X500Name getIssuer() {
        return issuer;
    }

    /**
     * Get the serial number in this <code>IssuerAndSerialNo</code>
     *
     * @return the serial number
     */
    public BigInteger getSerialNo() {
        return serialNo;
    }

    /**
     * Compare this issuer and serial number with other object for equality
     *
     * @param other object to compare with
     * @return <code>true</code> if both have the same encoding,
     * <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object other){
        if (other == null ||
            !(other instanceof IssuerAndSerialNo)) {
            return false;
        }
        IssuerAndSerialNo otherIssuer =
            (IssuerAndSerialNo)other;
        // Equality compares the full DER encodings, so the issuer DN must match byte for byte, not
        // just by meaning.
        return Utils.areEqual(this.getEncoded(), otherIssuer.getEncoded());
    }

    @Override
    public int hashCode() {
        // Derived from the same encoded bytes as equals, so equal objects get equal hash codes.
        // The bytes are decoded with the platform charset, but equal arrays still give equal
        // strings.
        return new String(getEncoded()).hashCode();
    }

    /**
     * Produce string representation of this <code>IssuerAndSerialNo</code>
     *
     * @return a string representation of this
     * <code>IssuerAndSerialNo</code>
     */
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append('{');
        buff.append("issuer = ");
        buff.append((issuer != null) ? issuer.toString() : "null");
        buff.append(", serialNo = ");
        buff.append((serialNo != null) ? serialNo.toString() : "null");
        buff.append('}');
        return buff.toString();
    }

    // From ASN1Object
    /**
     * Initialize <code>IssuerAndSerialNo</code> data from input stream
     * @param i stream containing encoded <code>IssuerAndSerialNo</code> data to parse
     * @exception java.io.IOException Bad data / stream read error
     */
    public void input(InputStream i) throws IOException {
        // The read order must match the write order in toASN1Sequence: issuer first, then the
        // serial number.
        ASN1SequenceInputStream aSeqIn = new ASN1SequenceInputStream(i);
        issuer = new X500Name(aSeqIn);
        serialNo = ASN1Integer.inputValue(aSeqIn);
        aSeqIn.terminate();
        // Drops any cached sequence so the fields just read are what gets encoded.
        update();
    }

    /**
     * Get ASN.1 encoded <code>IssuerAndSerialNo</code> sequence as byte array
     * @return encoded bytes of <code>IssuerAndSerialNo</code> sequence
     */
    public byte[] getEncoded() {
        return Utils.toBytes(this);
    }

    /**
     * Write ASN.1 encoded <code>IssuerAndSerialNo</code> data to output stream
     * @param o stream to receive encoded <code>IssuerAndSerialNo</code> sequence
     * @exception java.io.IOException Stream write error / Encoding problem
     */
    public void output(OutputStream o) throws IOException {
        toASN1Sequence().output(o);
    }

    /**
     * Return length of <code>IssuerAndSerialNo</code> sequence
     * @return length in bytes of <code>IssuerAndSerialNo</code>
     * sequence
     */
    public int length() {
        return toASN1Sequence().length();
    }

    /**
     * Only input calls this; the constructors start with no cache, and there are no setters.
     */
    private void update() {
        contents = null;
    }

    private ASN1Sequence toASN1Sequence() {
        if (contents == null) {
            // The issuer comes first and the serial number second, matching the order input reads
            // them.
            ASN1Sequence asnSeq = new ASN1Sequence();
            asnSeq.addElement(issuer);
            asnSeq.addElement(new ASN1Integer(serialNo));
            contents = asnSeq;
        }
        return contents;
    }

    private X500Name issuer;
    private BigInteger serialNo;
    private ASN1Sequence contents;
}
