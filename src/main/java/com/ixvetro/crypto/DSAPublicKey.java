package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**  DSAPublicKey allows a DSA public key (y) to be stored
     and retrieved in X.509 format.
     */
public class DSAPublicKey implements PublicKey, ASN1Object, Externalizable {
	private ASN1ObjectID algOID = DSA.dsaKeyOID;
	private DSAParams params;
	private BigInteger y;
	private ASN1Sequence contents;
	public DSAPublicKey() {}
	public DSAPublicKey(BigInteger y, DSAParams params) {
		this.y = y;
		this.params = params;
	}
/** Creates a DSA public key from the given stream.  */
public DSAPublicKey(InputStream in) throws IOException {
	input(in);
}

/** Creates a DSAPublicKey from the DER representation in the given byte array.  */
public DSAPublicKey(byte[] bytes) throws IOException {
	this(new UnsyncByteArrayInputStream(bytes));
}
	/** Creates a DSAPublicKey from the parse of the given ASN1Sequence.
	 */
public DSAPublicKey(ASN1Sequence seq) throws IOException{
	input(seq);
}
public void initialize(AlgorithmIdentifier algID, ASN1Object obj) throws AlgorithmIdentifierException, InvalidInputException {
	algOID = algID.getOID();
	try {
		// Parameters must be a raw sequence. Unlike DSAPrivateKey, an already-parsed DSAParams or
		// a non-sequence value throws.
		params = new DSAParams((ASN1Sequence)algID.getParameters());
	} catch (IOException e) {
		throw new AlgorithmIdentifierException("Invalid DSA parameters.");
	} catch (ClassCastException ex) {
		throw new AlgorithmIdentifierException("Invalid DSA parameters.");
	}
	if (params == null)
		throw new AlgorithmIdentifierException("DSA parameters missing.");
	try {
		// A non-INTEGER content is rejected.
		y = ((ASN1Integer) obj).getValue();
	} catch (ClassCastException ex) {
		throw new InvalidInputException("Contents invalid.");
	}
}
public AlgorithmIdentifier getAlgID() {
	return new AlgorithmIdentifier(algOID, params);
}
public ASN1Object getContents() { return new ASN1Integer(y); }
	/** Returns the key algorithm OID (defaults to DSA.dsaKeyOID) */
	public ASN1ObjectID getKeyAlgOID() {
		return algOID;
	}
	/** Sets the key algorithm OID */
	public void setKeyAlgOID(ASN1ObjectID algOID) {
		this.algOID = algOID;
		// The cached encoding is dropped so the new OID appears in the next output.
		contents = null;
	}
public BigInteger getY(){return y;}

	/** Sets the key parameters.  */
	public void setParams(DSAParams params) {
		this.params = params;
		// The cached encoding is dropped so the new parameters appear in the next output.
		contents = null;
	}
		/** Gets the key parameters.  */
		public DSAParams getParams() { return params; }
	public void input(InputStream in) throws IOException {
		input(new ASN1Sequence(in));
	}
	public void input(ASN1Sequence seq) throws IOException {
		// The parsed sequence becomes the cached encoding, so output reproduces the bytes as read.
		contents = seq;
		try {
			// Element 0 is the algorithm sequence, holding the OID and then the parameters.
			// Element 1 is a BIT STRING.
			ASN1Sequence s = (ASN1Sequence)seq.elementAt(0);
			algOID = (ASN1ObjectID) s.elementAt(0);
			params = new DSAParams((ASN1Sequence)s.elementAt(1));
			ASN1BitString b = (ASN1BitString)seq.elementAt(1);
			// The BIT STRING holds y as a DER INTEGER, which is decoded here.
			y = ASN1Integer.inputValue(new UnsyncByteArrayInputStream(b.getValue()));
		} catch (ClassCastException e){
			throw new ASN1FormatException(e.toString());
		}
	}
	/** Writes the key in DER to the given OutputStream. */
	public void output(OutputStream out) throws IOException {
		outputASN1().output(out);
	}

		public ASN1Sequence outputASN1() {
			// The cache is cleared by setKeyAlgOID and setParams.
			if (contents != null) return contents;
			ASN1Sequence s = new ASN1Sequence();
			ASN1Sequence algID = new ASN1Sequence();
			algID.addElement(algOID);
			algID.addElement(params);
			s.addElement(algID);
			// y is DER-encoded and wrapped in a BIT STRING, mirroring input.
			s.addElement(new ASN1BitString(Utils.toBytes(new ASN1Integer(y))));
			contents = s;
			return s;
	}
	/** Returns the full length of this DER-encoded key. */
	public int length() { return outputASN1().length(); }

	public String getAlgorithm() {return "DSA"; }
	public byte[] getEncoded() {
		return Utils.toBytes(this);
	}

	/** Returns the bit length of the prime p for testing strength of key.*/
	public int getBitLength() {
		// This returns 0 when there are no parameters or no p.
		if (params == null || params.getP() == null)
			return 0;
		return params.getP().bitLength();
	}

	/** Returns y and the parameters as a String.
	 */
	public String toString() {
		return "y = " + y + ", params = {" + params + "}";
	}


	public String getFormat() { return "X.509"; }

		/** Erases this public key by discarding y, the parameters and
		    the cached encoding.
		 */
	public void erase() {    
		params = null;
		y = null;
		contents = null;
	}

	public void finalize() { erase(); }

	public Object clone() {
		// deep copy through the DER encodings
		DSAPublicKey d = new DSAPublicKey();
		try {
			if (algOID != null)
			d.algOID = new ASN1ObjectID(Utils.toStream(algOID));
		} catch (IOException ex) {
			throw new StreamableOutputException("Error writing algorithm identifier to stream");
		}
		try {
			// The cached encoding is copied only if present. Otherwise the clone rebuilds it on
			// output.
			if (contents != null)
				d.contents = new ASN1Sequence(Utils.toStream(contents));
		} catch (IOException ex) {
			throw new StreamableOutputException("Error writing key contents to stream");
		}
		try {
			if (params != null)
				d.params = new DSAParams(Utils.toStream(params));
		} catch (IOException ex) {
			throw new StreamableOutputException("Error writing key DSA parameters to stream");
		}
		// This yields a separate BigInteger instance with the same value.
		if (y != null)
			d.y = new BigInteger(y.toByteArray());
		return d;
	}
public void writeExternal(ObjectOutput out) throws IOException {
	// The serialized form is the DER encoding as a byte array, which readExternal parses back.
	out.writeObject(Utils.toBytes(this));
}
public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	byte[] buf;
	try {
		buf = (byte[]) in.readObject();
	} catch (ClassCastException e) {
		throw new InvalidInputException(e);
	}
	input(new UnsyncByteArrayInputStream(buf));
}
}
