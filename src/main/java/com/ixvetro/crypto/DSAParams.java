package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/** DSAParams holds the parameters p, q, and g for the DSA algorithm.
*/
public class DSAParams implements ASN1Object {
    private BigInteger p, q, g;
    private byte[] seed;
    private int counter;
    /**
     * This caches the encoding. outputASN1 returns it as is once set.
     */
    private ASN1Sequence contents;
/** Creates an empty DSAParams for subsequent calls to input. */
public DSAParams() {}
/** Creates a DSAParams set with explicit parameters.  */
public DSAParams(BigInteger p, BigInteger q, BigInteger g) {
	this.p = p;
	this.q = q;
	this.g = g;
}
/**
 * seed and counter are stored by reference and are never part of the DER encoding.
 */
public DSAParams(BigInteger p, BigInteger q, BigInteger g, byte[] seed, int counter) {
	this.p = p;
	this.q = q;
	this.g = g;
	this.seed = seed;
	this.counter = counter;
}
	/** Creates a DSAParams from the binary DER representation in the given
	    InputStream.*/
public DSAParams(InputStream in) throws IOException {
	input(in);
}
	/** Creates a DSAParams from the parse of the given ASN1Sequence.
	 */
public DSAParams(ASN1Sequence seq) throws IOException{
	input(seq);
}
public BigInteger getP() {return p;} 
public BigInteger getQ() {return q;}
public BigInteger getG() {return g;}
public byte[] getSeed() {return seed;}
public int getCounter() {return counter;}
	/** Creates parameters from the DER encoded ASN1 in the given InputStream. */
	public void input(InputStream in) throws IOException {
		input(new ASN1Sequence(in));
	}
	/** Creates parameters from the parse of the given ASN1Sequence.
	 */
public void input(ASN1Sequence seq) throws IOException {
	// The parsed sequence becomes the cached encoding, so re-encoding returns the input as read.
	contents = seq;
	// A decoded set has no seed, so toString omits seed and counter.
	seed = null;
	try {
		p = ((ASN1Integer)seq.elementAt(0)).getValue();
		q = ((ASN1Integer)seq.elementAt(1)).getValue();
		g = ((ASN1Integer)seq.elementAt(2)).getValue();
	} catch (ClassCastException ex) {
		// A non-integer element among the first three is reported as a format error.
		throw new ASN1FormatException(ex.toString());
	} catch (IndexOutOfBoundsException ex) {
		// Fewer than three elements is also reported as a format error.
		throw new ASN1FormatException(ex.toString());
	}
}
	/** Writes the parameters in DER to the given OutputStream. */
	public void output(OutputStream out) throws IOException {
		outputASN1().output(out);
	}
	public ASN1Sequence outputASN1() {
		if (contents != null) return contents;
		ASN1Sequence s = new ASN1Sequence();
		s.addElement(new ASN1Integer(p));
		s.addElement(new ASN1Integer(q));
		s.addElement(new ASN1Integer(g));
		contents = s;
		return s;
	}
	/** Returns the full length of this DER-encoded parameter set. */
	public int length() { return outputASN1().length(); }
	/** Returns this parameter as a comma separated list of p, q, and g. */
	public String toString() {
		String result = "p = " + p + ", q = " + q + ", g = " + g;
		// Seed and counter are shown only for sets that carry a seed.
		if (seed != null) result += ",\nseed = " + Utils.toHexString(seed) + ", counter = " + counter;
		return result;
	}
}
