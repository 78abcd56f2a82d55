package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**  DSAPrivateKey allows a DSA private key (x, p, q, and g) to be stored
     and retrieved in PKCS #8 format.
     */
public class DSAPrivateKey implements PrivateKey, ASN1Object, Externalizable {
	private ASN1ObjectID algOID = DSA.dsaKeyOID;
	private DSAParams params;
	private BigInteger x;
	private ASN1Sequence contents;
	public DSAPrivateKey() {}
	public DSAPrivateKey(BigInteger x, DSAParams params) {
		this.x = x;
		this.params = params;
	}
/** Creates a DSA private key from the given stream.  */
public DSAPrivateKey(InputStream in) throws IOException {
	input(in);
}
public DSAPrivateKey(File f) throws IOException {
	FileInputStream in = new FileInputStream(f);
	try {
		input(in);
	} finally {
		in.close();
	}
}

/** Creates a DSAPrivateKey from the DER representation in the given byte array.  */
public DSAPrivateKey(byte[] bytes) throws IOException {
	this(new UnsyncByteArrayInputStream(bytes));
}
	/** Creates a DSAPrivateKey from the parse of the given ASN1Sequence.
	 */
public DSAPrivateKey(ASN1Sequence seq) throws IOException{
	input(seq);
}
public void initialize(AlgorithmIdentifier algID, ASN1Object obj) throws AlgorithmIdentifierException, InvalidInputException {
	algOID = algID.getOID();
	try {
		// The parameters may be a parsed DSAParams or a raw sequence. Anything else, including
		// absent or unparsable parameters, leaves params null here instead of failing.
		ASN1Object pobj = algID.getParameters();
		if (pobj instanceof DSAParams)
			params = (DSAParams)pobj;
		else
			params = new DSAParams((ASN1Sequence)algID.getParameters());
	} catch (IOException e) {
		params = null;
	} catch (ClassCastException ex) {
		params = null;
	}
	ASN1Sequence s = null;
	// The contents are a bare INTEGER x when parameters came with the identifier. Without them,
	// they are also a bare INTEGER unless the OID is dsaOld, or is dsaWithSHA1 with a five-element
	// contents sequence.
	if ((!algOID.equals(AlgID.dsaOld.getOID()) &&
		!(algOID.equals(AlgID.dsaWithSHA1.getOID()) && ((ASN1Sequence)obj).size()==5))
		|| params != null) {
		if (params == null)
			throw new AlgorithmIdentifierException("DSA parameters missing.");
		try {
			x = ((ASN1Integer) obj).getValue();
		} catch (ClassCastException ex) {
			throw new InvalidInputException("Contents invalid.");
		}
	} else { // old school where parameters are in the key contents
		 // In the legacy layout, elements 0 to 2 hold p, q and g, and element 3 holds x.
		 s = (ASN1Sequence) obj;
		try {
			params = new DSAParams(
								   ((ASN1Integer)s.elementAt(0)).getValue(),
								   ((ASN1Integer)s.elementAt(1)).getValue(),
								   ((ASN1Integer)s.elementAt(2)).getValue()
								   );
			x = ((ASN1Integer)(s.elementAt(3))).getValue();
		} catch (ArrayIndexOutOfBoundsException e){
			throw new AlgorithmIdentifierException("CDSA contents invalid.");
		} catch (ClassCastException e) {
			throw new AlgorithmIdentifierException("CDSA contents invalid.");
		}
	}
}
public AlgorithmIdentifier getAlgID() {
	return new AlgorithmIdentifier(algOID, params);
}
/**
 * This returns only the INTEGER x, not the full PKCS #8 structure.
 */
public ASN1Object getContents() { return new ASN1Integer(x); }
public BigInteger getX(){return x;}

	/** Sets the key parameters.  */
	public void setParams(DSAParams params) {
		this.params = params;
		// The cached encoding is dropped so the next output reflects the new parameters.
		contents = null;
	}
		/** Gets the key parameters.  */
		public DSAParams getParams() { return params; }
	public void input(InputStream in) throws IOException {
		ASN1SequenceInputStream seq = new ASN1SequenceInputStream(in);
		ASN1Integer ver = new ASN1Integer(seq);
		// Only version 0 is accepted.
		if (!ver.equals(0)) throw new VersionException(ver.getValue(), 0);
		AlgorithmIdentifier algID = new AlgorithmIdentifier(seq);
		ASN1Object contents =  null;
		ASN1Object keyField= ASN1Utils.inputASN1Object(seq);
		// The key field is normally an OCTET STRING wrapping DER. A bare SEQUENCE is also taken as
		// is.
		if (keyField instanceof ASN1OctetString)
			contents = ASN1Utils.inputASN1Object
				(new UnsyncByteArrayInputStream(
					((ASN1OctetString)keyField).getValue()));
		else if (keyField instanceof ASN1Sequence) {
			contents = keyField;
		} else throw new IOException("Invalid private key contents");
		// A trailing constructed element is read and discarded so the whole sequence is consumed.
		if (seq.hasMoreData()) {
			new ASN1GenericConstructed(seq);
		}
		seq.terminate();
		try {
			// Algorithm errors are rethrown as IOException to fit this method's signature.
			initialize(algID, contents);
		} catch (AlgorithmIdentifierException e) {
			throw new IOException(e.toString());
		}
	}
	public void input(ASN1Sequence seq) throws IOException {
		input(Utils.toStream(seq));
	}
	public String getFormat() { return "PKCS#8"; }
	public String getAlgorithm() {return "DSA"; }
	public byte[] getEncoded() {
		return Utils.toBytes(this);
	}

	/** Returns the bit length of the key p for testing strength of key.*/
	public int getBitLength() {
		// This returns 0 when there are no parameters or no p.
		if (params == null || params.getP() == null)
			return 0;
		return params.getP().bitLength();
	}

	/** Returns the parameters as a String; the private value x is left out.
	 */
	public String toString() {
		return "params = {" + params + "}";
	}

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

	/** Erases this private key by discarding x, the parameters and
	    the cached encoding.
	 */
	public void erase() {    
		params = null;
		x = null;
		contents = null;
	}

	public void finalize() { erase(); }

	public Object clone() {
		// deep copy through the DER encodings
		DSAPrivateKey d = new DSAPrivateKey();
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
		if (x != null)
			d.x = new BigInteger(x.toByteArray());
		return d;
	}

	public void output(OutputStream out) throws IOException {
		outputASN1().output(out);
	}

	/** Returns the DER encoding of this private key */
	public ASN1Sequence outputASN1() {
		// Every setter clears this cache, so a stale encoding is never returned after a change.
		if (contents != null) return contents;
		ASN1Sequence s = new ASN1Sequence();
		// The layout is version 0, then the algorithm sequence, then x as DER inside an OCTET
		// STRING, which is the layout input reads.
		s.addElement(new ASN1Integer(0L));
		ASN1Sequence alg = new ASN1Sequence();
		alg.addElement(algOID);
		alg.addElement(params);
		s.addElement(alg);
		s.addElement(new ASN1OctetString(Utils.toBytes(new ASN1Integer(x))));
		contents = s;
		return s;
	}

	/** Returns the length of this DSA private key in binary
	    DER format.
	 */
	public int length() { return outputASN1().length(); }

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
