/*
 * Represents one entry of a certificate revocation list: a serial number, a revocation date and an
 * optional extension set. The entry is read from and written to an ASN.1 sequence. The encoded
 * sequence is built lazily in seq and cached; addExtension and input clear it through reset. Empty
 * extension sets are never stored, so the encoding leaves out the extensions element rather than
 * writing an empty one.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class RevokedCertificate implements ASN1Object { // {{{

	public RevokedCertificate (BigInteger serialNo, Date revocationDate)
	{
		this.serialNo = serialNo;
		this.revocationDate = revocationDate;
	}

	public RevokedCertificate (BigInteger serialNo, Date revocationDate,
	  X509ExtensionSet extensions)
	{
		this (serialNo, revocationDate);
		// A null or empty set leaves extensions null, and toString and the encoding then omit
		// them.
		if (extensions != null) {
			if (extensions.size() > 0) {
				this.extensions = extensions;
			}
		}
	}

	/**
	 * A non-empty Vector is wrapped in a new X509ExtensionSet; a null or empty one is ignored.
	 */
	public RevokedCertificate (BigInteger serialNo, Date revocationDate,
	  Vector extensions)
	{
		this (serialNo, revocationDate);
		if (extensions != null) {
			if (extensions.size() > 0) {
				this.extensions = new X509ExtensionSet(extensions);
			}
		}
	}

	public RevokedCertificate (InputStream inputstream) throws IOException
	{
		input (inputstream);
	}

	public BigInteger getSerialNo ()
	{
		return serialNo;
	}

	public Date getRevocationDate ()
	{
		return revocationDate;
	}

	// do not allow set -- use constructor

	public void addExtension (X509Extension extension)
	{
		// The set is created on first use, and the cached encoding is dropped so the new extension
		// appears in the next output.
		if (extensions == null)
			extensions = new X509ExtensionSet();
		extensions.addExtension (extension);
		reset();
	}

	public X509ExtensionSet getExtensionSet ()
	{
		return extensions;
	}

	public Vector getExtensions ()
	{
		return extensions != null ? extensions.getExtensions() : null;
	}

	public Enumeration extensionTypes ()
	{
		return extensions != null ? extensions.types() : null;
	}

	public X509Extension getExtension (ASN1ObjectID oid)
	{
		return extensions != null ? extensions.getExtension(oid) : null;
	}

	public String toString()
	{
		String rc = "serialNo = " + serialNo + ", "
			+ "revocationDate = " + revocationDate;
		if ((extensions != null) && (extensions.size() > 0)) {
			rc += ", extensions = " + extensions;
		}
		return rc;
	}

	public void input(InputStream inputstream) throws IOException
	{
		reset();
		// Fields are read in order from the sequence's contents: serial number, then revocation
		// date, then extensions only if data remains. terminate ends the sequence read.
		ASN1SequenceInputStream contentinput = new ASN1SequenceInputStream (inputstream);
		serialNo = new ASN1Integer (contentinput).getValue();
		revocationDate = new ASN1Date (contentinput).getValue();
		if (contentinput.hasMoreData()) {
			extensions = new X509ExtensionSet (contentinput);
		} else {
			extensions = null;
		}
		contentinput.terminate();
	}

	private void reset ()
	{
		seq = null;
	}

	/**
	 * Builds the encoding on the first call after a reset and reuses it afterwards; output and
	 * length both depend on this.
	 */
	private ASN1Sequence toASN1Sequence ()
	{
		if (seq == null) {
			ASN1Sequence rc = new ASN1Sequence();
			rc.addElement (new ASN1Integer (getSerialNo()));
			rc.addElement (new ASN1Date (getRevocationDate()));
			// Extensions are written only when present and non-empty, to match how the
			// constructors and input store them.
			if ((extensions != null) && (extensions.size() > 0)) {
				rc.addElement (extensions);
			}
			seq = rc;
		}
		return seq;
	}

	public void output (OutputStream outputstream) throws IOException
	{
		toASN1Sequence().output (outputstream);
	}

	public int length()
	{
		return toASN1Sequence().length();
	}
	// instance vars
	private BigInteger serialNo;
	private Date revocationDate;
	private X509ExtensionSet extensions = null;
	private ASN1Sequence seq = null;
	
} // }}}
