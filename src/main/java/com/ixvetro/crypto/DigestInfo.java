/*
 * Holds a digest algorithm identifier together with a digest value, and reads or writes them as an
 * ASN.1 SEQUENCE of the identifier followed by an OCTET STRING. The encoded sequence is built
 * lazily by toASN1Sequence and cached for output and length. input replaces both fields and then
 * clears that cache.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DigestInfo implements ASN1Object {

    private AlgorithmIdentifier digestAlgID;
    private byte[] digest;

    private ASN1Sequence contents = null;

    /**
     * Stores the caller's array itself, not a copy.
     */
    public DigestInfo(AlgorithmIdentifier algID, byte[] digest)
    {
	this.digestAlgID = algID;
	this.digest = digest;
    }

    public DigestInfo(InputStream in) throws IOException
    {
	input(in);
    }

    public AlgorithmIdentifier getDigestAlgID()
    {
	return digestAlgID;
    }

    public byte[] getDigest()
    {
	return digest;
    }

    /**
     * Compares the identifier and the bytes by value; a null algID throws instead of returning
     * false.
     */
    public boolean equals(AlgorithmIdentifier algID, byte[] digest)
    {
	return algID.equals(digestAlgID) &&
	    Utils.areEqual(digest, this.digest);
    }

    public boolean equals(Object d)
    {
	if ((d == null) || !(d instanceof DigestInfo))
	    return false;
	DigestInfo di = (DigestInfo)d;
	return equals(di.digestAlgID, di.digest);
    }

    public String toString()
    {
	return(digestAlgID+": "+Utils.toHexString(digest));
    }

    // ASN1Object implementation

    public void input(InputStream in) throws IOException
    {
	// Fields are read in encoding order, identifier first and then the octet string, before
	// terminate closes the sequence.
	ASN1SequenceInputStream asnIn = new ASN1SequenceInputStream(in);
	digestAlgID = new AlgorithmIdentifier(asnIn);
	digest = ASN1OctetString.inputValue(asnIn);
	asnIn.terminate();
	update();
    }

    public void output(OutputStream out) throws IOException
    {
	toASN1Sequence().output(out);
    }

    public int length()
    {
	return toASN1Sequence().length();
    }

    private void update()
    {
	contents = null;
    }

    // recompute contents
    private ASN1Sequence toASN1Sequence()
    {
	// Built on first use and reused until update resets it to null.
	if (contents == null) {
	    contents = new ASN1Sequence();
	    contents.addElement(digestAlgID);
	    contents.addElement(new ASN1OctetString(digest));
	}
	return contents;
    }
}
