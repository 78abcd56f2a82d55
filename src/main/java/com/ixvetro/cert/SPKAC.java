/*
 * Builds and checks a signed public key and challenge: a public key together with a challenge
 * string, signed with the matching private key. For output the key info and an IA5 challenge are
 * signed with the private key and random source, and the signed sequence is cached in contents.
 * For input the structure is parsed, the challenge is checked against an expected value if one was
 * given, and the signature is checked against the public key carried inside the structure. Base64
 * forms go through the same paths.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SPKAC implements ASN1Object { // {{{
	
	public SPKAC ()
	{
	}

	public SPKAC (KeyPair keyPair)
	{
		this (keyPair, 	RandomBitsSource.getDefault());
	}

	public SPKAC (KeyPair keyPair, 	RandomBitsSource rbs)
	{
		// Without a challenge, the empty string is used as the challenge.
		this ("", keyPair, rbs);
	}

	public SPKAC (String challenge, KeyPair keyPair)
	{
		this (challenge, keyPair, 	RandomBitsSource.getDefault());
	}

	public SPKAC (String challenge, KeyPair keyPair,
	  RandomBitsSource rbs)
	{
		pubKey = keyPair.getPublic();
		privKey = keyPair.getPrivate();
		this.challenge = challenge;
		this.rbs = rbs;
	}

	public SPKAC (String challenge)
	{
		this.challenge = challenge;
	}

	public SPKAC (InputStream inputstream) throws IOException
	{
		this();
		input (inputstream);
	}

	public SPKAC (String challenge, InputStream inputstream)
	  throws IOException
	{
		this (challenge);
		input (inputstream);
	}

	public SPKAC (String challenge, String base64) throws IOException
	{
		this (challenge);
		input (base64);
	}

	public PublicKey getPublicKey ()
	{
		return pubKey;
	}

	public String getChallenge ()
	{
		return challenge;
	}

	public void output (OutputStream outputstream) throws IOException
	{
		outputASN1().output (outputstream);
	}

	private ASN1Sequence outputASN1 ()
	{
		// The signed sequence is cached, so length and output agree and signing happens once. A
		// sequence read by input is also returned as is, so no private key is needed to re-emit
		// it.
		if (contents != null) { return contents; }
		ASN1Sequence rc = new ASN1Sequence();
		rc.addElement (CryptoUtils.subjectPublicKeyInfo(pubKey));
		rc.addElement (new ASN1String (challenge, ASN1.IA5STRING));
		try {
			// The signing failure is rethrown as StreamableOutputException, because this method
			// declares no checked exceptions.
			contents =  CryptoUtils.signASN1 (rc, privKey, rbs);
		}
		catch (SignatureException se) {
			throw new StreamableOutputException(se.toString());
		}
		return contents;
	}

	public void input (InputStream inputstream) throws IOException
	{
		input (new ASN1Sequence (inputstream));
	}

	void input (ASN1Sequence ASN1seq) throws IOException
	{
		// The whole signed structure is kept as the encoding. Element 0 is the public key and
		// challenge, and within it element 0 is the key info and element 1 is the challenge.
		contents = ASN1seq;
		String chall = null;
		try {
			ASN1Sequence publicKeyAndChallenge =
			  (ASN1Sequence)ASN1seq.elementAt(0);
			ASN1Sequence spki =
			  (ASN1Sequence)publicKeyAndChallenge.elementAt(0);
			pubKey = CryptoUtils.inputSPKI (spki);
			ASN1String s = (ASN1String)publicKeyAndChallenge.elementAt(1);
			chall = s.getValue();
			// A challenge given at construction is the expected value, and a mismatch rejects the
			// input. With no expected value, the one read is adopted.
			if (challenge == null) {
				challenge = chall;
			} else if (!(challenge.equals (chall))) {
				throw new IOException ("Challenge does not equal " +
				"the expected value");
			}
		}
		catch (ClassCastException e) {
			throw new ASN1FormatException (e.toString());
		}
		// The signature is checked with the public key taken from the same structure. A failure
		// throws IOException after pubKey and challenge have already been set.
		if (!CryptoUtils.verifySignedASN1 (ASN1seq, pubKey)) {
			throw new IOException ("Invalid signature");
		}
	}

	public void input (String base64) throws IOException
	{
		input (new UnsyncByteArrayInputStream (Utils.fromBase64 (base64)));
	}

	public int length() 
	{
		return outputASN1().length();
	}

	public String toBase64 () throws IOException
	{
		// The buffer is sized from length(), which builds and caches the encoding that output then
		// writes.
		FixedByteArrayOutputStream os = new FixedByteArrayOutputStream (length());
		output (os);
		return Utils.toBase64(os.getBytes());
	}

	// fields

	private PublicKey pubKey;
	private String challenge;

	private PrivateKey privKey;

	private ASN1Sequence contents;
	private transient RandomBitsSource rbs;

} // }}}
