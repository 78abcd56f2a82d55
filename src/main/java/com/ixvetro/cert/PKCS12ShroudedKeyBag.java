/*
 * Holds a PKCS#8 private key as a bag inside a parent PKCS12Safe, and reads and writes it as
 * ASN.1. input takes the key out of a parsed bag. toASN1 builds the bag sequence, caches it in
 * contents, and serves both output and length from that cache. Each change to the key or password
 * goes through reset, which drops this cache and the parent's so the enclosing safe re-encodes
 * too. The password falls back to the parent's when none is set here.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PKCS12ShroudedKeyBag extends // {{{
	PKCS12Bag
{

	public PKCS12ShroudedKeyBag (PKCS12Safe parent)
	{
		this.parent = parent;
	}

	public PKCS12ShroudedKeyBag (PKCS12Safe parent, PrivateKeyPKCS8 pk8)
	{
		this (parent);
		this.pkcs8 = pk8;
	}

	public PKCS12ShroudedKeyBag (PKCS12Safe parent, InputStream inputstream)
	  throws IOException
	{
		this (parent);
		input (inputstream);
	}

	public PKCS12ShroudedKeyBag (PKCS12Safe parent, ASN1Sequence seq)
	  throws IOException
	{
		this (parent);
		input (seq);
	}

	/**
	 * Clears the cached encoding and then calls the parent's reset, so a stale encoding of this
	 * bag is not kept inside the safe's own cached bytes.
	 */
	void reset ()
	{
		contents = null;
		if (parent != null) {
			parent.reset();
		}
	}

	public void input(InputStream inputstream) throws IOException
	{
		ASN1Sequence seq = new ASN1Sequence (inputstream);
		input (seq);
	}

	public void input(ASN1Sequence seq) throws IOException
	{
		// The bag value is taken as element 1, a context-tagged constructed wrapper; its first
		// element is the PKCS#8 sequence. Element 0, the bag type identifier, is not checked, and
		// trailing attributes are not read here.
		ASN1GenericConstructed bagValue =
		  (ASN1GenericConstructed)seq.elementAt(1);
		ASN1Sequence pkcs8seq = (ASN1Sequence)(bagValue.elementAt(0));
		pkcs8 = new PrivateKeyPKCS8(pkcs8seq);
		// Is it necessary to look for {friendly|localKeyId} attribute
		// in the sequence?
		reset ();
	}

	public void output(OutputStream outputstream) throws IOException
	{
		try {
			ASN1Sequence seq = toASN1 ();
			seq.output(outputstream);
		}
		catch (StreamableOutputException sox) {
			throw new IOException (sox.toString());
		}
	}

	private ASN1Sequence toASN1 ()
	{
		// Returns the cached sequence until reset clears it, so output and length see the same
		// bytes.
		if (contents != null) { return contents; }
		ASN1Sequence encryptedKeyInfo;
		try {
			// getContents is first tried with whatever password the PKCS#8 object already has.
			// Only when that throws StreamableOutputException is the password from getPassword
			// applied and the call repeated; a second failure propagates.
			encryptedKeyInfo = (ASN1Sequence)pkcs8.getContents();
		}
		catch (StreamableOutputException e) {
			pkcs8.setPassword (getPassword());
			encryptedKeyInfo = (ASN1Sequence)pkcs8.getContents();
		}
		ASN1Sequence rc = new ASN1Sequence();
		// The bag is built as a type identifier, then the encrypted key info wrapped in tag 0,
		// then the attribute set from the inherited outputAttrsASN1 when that returns non-null.
		rc.addElement (new ASN1ObjectID
			(ASN1Utils.pkcsID, 12, 10, 1, 2));
		rc.addElement ((new ASN1GenericConstructed (encryptedKeyInfo, 0)));
		ASN1Set set = outputAttrsASN1();
		if (set != null) {
			rc.addElement (set);
		}
		this.contents = rc;
		return rc;
	}

	public int length()
	{
		return toASN1().length();
	}

	public void setPassword (String password)
	{
		passwd = password;
		reset ();
	}

	public String getPassword ()
	{
		// A password set on this bag overrides the parent's. Passing null to setPassword restores
		// the fallback to the parent.
		return (passwd != null) ? passwd : parent.getPassword();
	}

	public PrivateKey getPrivateKey ()
	{
		if (pkcs8 == null) {
			return null;
		}
		// The effective password is pushed into the PKCS#8 object before each getKey, so a
		// password changed on this bag or its parent takes effect on the next call.
		pkcs8.setPassword (getPassword());
		return pkcs8.getKey();
	}

	public PrivateKeyPKCS8 getPKCS8 ()
	{
		return pkcs8;
	}

	public void setPKCS8 (PrivateKeyPKCS8 pk8)
	{
		pkcs8 = pk8;
		reset ();
	}

    public String toString()
    {
        String rc = "";
        if (friendlyName != null) {
            rc += "friendlyName = \"" + friendlyName + "\", ";
        }
        if (localKeyID != null) {
            rc += "localKeyID = " + Utils.toHexString (localKeyID) + ", ";
        }
        rc += pkcs8.toString();
        return rc;
    }

    private PKCS12Safe parent;
    private String passwd;
    private PrivateKeyPKCS8 pkcs8;
    private ASN1Sequence contents;

} // }}}
