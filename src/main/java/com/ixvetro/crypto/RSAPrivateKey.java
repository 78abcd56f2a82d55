/*
 * Holds an RSA private key with its CRT components and converts it to and from ASN.1. input
 * accepts either a PKCS#8 PrivateKeyInfo of three or four elements, whose octet string wraps the
 * key, or a bare nine-integer RSA key sequence. Both routes end in initialize, which fills the
 * BigInteger fields and orders the primes. On output, getContents builds and caches the
 * nine-integer sequence, and toASN1Sequence caches a PrivateKeyInfo. Any change to key values must
 * therefore drop both caches. Externalization and clone reuse the same encodings.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An ASN.1 object representing an RSA private key.
 * We store the private key either as a Sequence, or
 * as a PrivateKeyInfo.
 * Do not erase unless you get rid of all copies.
 */
public class RSAPrivateKey extends RSAKey implements PrivateKey, Externalizable {
    public RSAPrivateKey() {}

    public RSAPrivateKey(BigInteger modulus, BigInteger exponent) {
	super(modulus, exponent);
    }

    public RSAPrivateKey(BigInteger modulus, BigInteger exponent,
			 BigInteger publicExponent,
			 BigInteger prime1, BigInteger prime2,
			 BigInteger exponent1, BigInteger exponent2,
			 BigInteger coefficient) {
	super(modulus, exponent);
	this.publicExponent = publicExponent;
	this.prime1 = prime1;
	this.prime2 = prime2;
	this.exponent1 = exponent1;
	this.exponent2 = exponent2;
	this.coefficient = coefficient;
	// Caches the nine-integer contents from the values as given, then checks the order of the
	// primes.
	getContents();
	checkPandQ();
    }

    /**
     * Create a key from a file DER-encoded as specified by PKCS#8 standard
     */
    public RSAPrivateKey(File inputfile)
	throws FileNotFoundException, IOException
    {
	super();
	FileInputStream s = new FileInputStream(inputfile);
	try {
	    input(s);
	} finally {
	    // The stream is closed even when parsing fails.
	    s.close();
	}
    }

    /**
     * Create a private key from an ASN.1 input stream,
     * DER-encoded as specified by PKCS#8 standard
     */
    public RSAPrivateKey(InputStream in)
	throws IOException
    {
	super();
	input(in);
    }

    /**
     * Create a private key from an ASN.1 byte array,
     * DER-encoded as specified by PKCS#8 standard
     */
    public RSAPrivateKey(byte[] b)
	throws IOException
    {
	super();
	// Unlike RSAKey.setBytes, an empty array is not skipped here; it goes straight to the parser.
	input(new UnsyncByteArrayInputStream(b));
    }

    @Override
	public void initialize(AlgorithmIdentifier algID, ASN1Object object)
	throws AlgorithmIdentifierException, InvalidInputException
    {
	ASN1Object parameters;
	parameters = algID.getParameters();
	// Parameters must be absent or ASN.1 NULL; anything else is rejected.
	if(parameters != null && !(parameters instanceof ASN1Null))
	    throw new AlgorithmIdentifierException();
	// initialize(object) resets algID to null, so the identifier has to be stored after it
	// returns; swapping these two lines would lose it.
	initialize(object);
	this.algID = algID;
    }

    private void initialize(ASN1Object object)
	throws InvalidInputException
    {
	ASN1Sequence sequence;
	try {
	    sequence = (ASN1Sequence) object;
	    // Element 0 must be version 0. Elements 1 to 8 are read by fixed position: modulus, public
	    // exponent, private exponent, the two primes, the two CRT exponents, then the coefficient.
	    ASN1Integer version = (ASN1Integer) sequence.elementAt(0);
	    if(! version.equals(0))
		throw new VersionException(version.getValue(), 0);
	    ASN1Integer modulus = (ASN1Integer) sequence.elementAt(1);
	    this.modulus = modulus.getValue();
	    ASN1Integer publicExponent = (ASN1Integer) sequence.elementAt(2);
	    this.publicExponent = publicExponent.getValue();
	    ASN1Integer privateExponent = (ASN1Integer) sequence.elementAt(3);
	    this.exponent = privateExponent.getValue();

	    ASN1Integer prime1 = (ASN1Integer) sequence.elementAt(4);
	    this.prime1 = prime1.getValue();
	    ASN1Integer prime2 = (ASN1Integer) sequence.elementAt(5);
	    this.prime2 = prime2.getValue();
	    ASN1Integer pexp1 = (ASN1Integer) sequence.elementAt(6);
	    this.exponent1 = pexp1.getValue();
	    ASN1Integer pexp2 = (ASN1Integer) sequence.elementAt(7);
	    this.exponent2 = pexp2.getValue();
	    ASN1Integer coefficient = (ASN1Integer) sequence.elementAt(8);
	    this.coefficient = coefficient.getValue();
	} catch(VersionException ve) {
	    throw new InvalidInputException(ve.toString());
	} catch(ClassCastException cce) {
	    throw new InvalidInputException(cce.toString());
	} catch(ArrayIndexOutOfBoundsException aioobe) {
	    throw new InvalidInputException(aioobe.toString());
	}
	// The parsed sequence becomes the cached contents and any cached PrivateKeyInfo is dropped, so
	// later output re-encodes from this key.
	this.keyContents = sequence;
	this.algID = null;
	clearOutputCache();
	checkPandQ();
    }
    
    // Ensures p > q, swapping the CRT values and recomputing the coefficient if needed.
    private void checkPandQ() {
	// Example: prime1 = 11 and prime2 = 13 become 13 and 11, their CRT exponents swap with them,
	// and the coefficient becomes 11^-1 mod 13 = 6, since 11*6 = 66 = 5*13 + 1.
	if(prime1.compareTo(prime2) < 0) {
	    BigInteger t;
	    t = prime1;
	    prime1 = prime2;
	    prime2 = t;
	    t = exponent1;
	    exponent1 = exponent2;
	    exponent2 = t;
	    coefficient = prime2.modInverse(prime1);
	}
    }

    /**
     * Set the modulus and exponent of this key.
     */
    @Override
	public void setModulusExponent(BigInteger modulus, BigInteger exponent) {
	super.setModulusExponent(modulus, exponent);
	// Changing modulus or exponent invalidates both caches; getContents rebuilds from the fields
	// on next use.
	keyContents = null;
	clearOutputCache();
    }

    /**
     * This is a private key.
     */
    @Override
	public boolean isPublic() {
	return false;
    }

    /**
     * Get the public key
     */
    public RSAPublicKey getPublicKey() {
	// Uses the stored public exponent, which stays null for a key made with the two-argument
	// constructor.
	return new RSAPublicKey(modulus, publicExponent);
    }

    public BigInteger getPublicExponent() {
	return publicExponent;
    }

    public BigInteger getPrimeP() { return prime1; }
    public BigInteger getPrimeQ() { return prime2; }
    public BigInteger getPrimeExponentP() { return exponent1; }
    public BigInteger getPrimeExponentQ() { return exponent2; }
    public BigInteger getCrtCoefficient() { return coefficient; }

    /**
     * This is a PKCS#8 key.
     */
    @Override
	public String getFormat() {
	return "PKCS#8";
    }

    /**
     * Format the contents, for use with getEncoded().
     * A sequence of integers:
     * { version, modulus, publicExponent, privateExponent,
     *   prime1, prime2, exponent1, exponent2, coefficient }
     */
    @Override
	public ASN1Object getContents() {
	// Built on first use and then reused. The leading integer is version 0, the only version
	// initialize accepts.
	if(keyContents == null) {
	    ASN1Sequence sequence = new ASN1Sequence();
	    try {
		// version
		sequence.addElement(new ASN1Integer(0L));
		sequence.addElement(new ASN1Integer(modulus));
		sequence.addElement(new ASN1Integer(publicExponent));
		sequence.addElement(new ASN1Integer(exponent));
		sequence.addElement(new ASN1Integer(prime1));
		sequence.addElement(new ASN1Integer(prime2));
		sequence.addElement(new ASN1Integer(exponent1));
		sequence.addElement(new ASN1Integer(exponent2));
		sequence.addElement(new ASN1Integer(coefficient));
	    } catch(NullPointerException npe) {
		throw new IllegalStateException("CRT representation required for ASN.1 output");
	    }
	    keyContents = sequence;
	}
	return keyContents;
    }

    /**
     * Get algorithm identifier for this key.
     */
    @Override
	public AlgorithmIdentifier getAlgID() {
	// With no identifier taken from a parsed PrivateKeyInfo, the plain rsaEncryption identifier is
	// used and remembered.
	if(algID == null)
	    algID = AlgID.rsaEncryption;
	return algID;
    }

    /**
     * Erase this private key.
     */
    @Override
	public void erase() {
	// Fields are set to null, which drops this object's references; it does not overwrite the
	// BigInteger values themselves.
	super.erase();
	keyContents = null;
	publicExponent = null;
	prime1 = null;
	prime2 = null;
	exponent1 = null;
	exponent2 = null;
	coefficient = null;
	clearOutputCache();
    }

    @Override
	public void finalize() {
	erase();
    }

    @Override
	public Object clone() {
	// Each component is rebuilt from its encoding, a stream for ASN.1 parts and a byte array for
	// BigIntegers, so the clone does not hold this key's field objects.
	RSAPrivateKey k = new RSAPrivateKey();
	try {
	    if(algID != null)
		k.algID = new AlgorithmIdentifier(Utils.toStream(algID));
	} catch(IOException e) {
	    throw new StreamableOutputException("Error writing algorithm identifier to stream");
	}
	try {
	    if(keyContents != null)
		k.keyContents = new ASN1Sequence(Utils.toStream(keyContents));
	} catch(IOException e) {
	    throw new StreamableOutputException("Error writing key contents to stream");
	}
	try {
	    if(pki != null)
		k.pki = new ASN1Sequence(Utils.toStream(pki));
	} catch(IOException e) {
	    throw new StreamableOutputException("Error writing private key info to stream");
	}
	if(publicExponent != null)
	    k.publicExponent = new BigInteger(publicExponent.toByteArray());
	if(prime1 != null)
	    k.prime1 = new BigInteger(prime1.toByteArray());
	if(prime2 != null)
	    k.prime2 = new BigInteger(prime2.toByteArray());
	if(exponent1 != null)
	    k.exponent1 = new BigInteger(exponent1.toByteArray());
	if(exponent2 != null)
	    k.exponent2 = new BigInteger(exponent2.toByteArray());
	if(coefficient != null)
	    k.coefficient = new BigInteger(coefficient.toByteArray());
	if(modulus != null) 
	    k.modulus = new BigInteger(modulus.toByteArray());
	if(exponent != null) 
	    k.exponent = new BigInteger(exponent.toByteArray());
	return k;
    }

    @Override
	public void input(InputStream in) throws IOException {
	try {
	    ASN1Sequence sequence = new ASN1Sequence(in);
	    // Size picks the format: 3 or 4 elements is a PrivateKeyInfo, whose fourth element is
	    // never read; 9 is a bare RSA key sequence; any other size is rejected.
	    if(sequence.size() == 3 || sequence.size() == 4) {
		ASN1Integer version = (ASN1Integer) sequence.elementAt(0);
		if(! version.equals(0))
		    throw new VersionException(version.getValue(), 0);
		AlgorithmIdentifier algID = new AlgorithmIdentifier((ASN1Sequence)sequence.elementAt(1));
		ASN1OctetString key = (ASN1OctetString) sequence.elementAt(2);
		// The octet string's bytes are parsed as a nested ASN.1 object, which initialize expects
		// to be the nine-integer sequence.
		ASN1Object contents = ASN1Utils.inputASN1Object(key.getValue());
		initialize(algID, contents);
	    } else if(sequence.size() == 9) {
		initialize(sequence);
	    } else {
		throw new ASN1FormatException("Sequence has wrong number of components.");
	    }
	} catch(AlgorithmIdentifierException aie) {
	    throw new InvalidInputException(aie.toString());
	} catch(ClassCastException cce) {
	    throw new InvalidInputException(cce.toString());
	}
    }

    @Override
	public void output(OutputStream out) throws IOException {
	// Writes the cached sequence from toASN1Sequence, so output and length always describe the
	// same encoding.
	toASN1Sequence().output(out);
    }

    @Override
	public int length() {
	return toASN1Sequence().length();
    }

    private void clearOutputCache() {
	pki = null;
    }

    // PrivateKeyInfo, as specified in PKCS#8:
    // PrivateKeyInfo ::= SEQUENCE {
    //      version Version,
    //      algID AlgorithmIdentifier,
    //      privateKey OCTET STRING }
    private ASN1Sequence toASN1Sequence() {
	// Built on first use and reused until clearOutputCache runs, which happens in initialize,
	// setModulusExponent and erase.
	if(pki == null) pki = CryptoUtils.privateKeyInfo(this);
	return pki;
    }

    /**
     * A brief toString(), without the private exponent.
     */
    @Override
	public String toString() {
	// Only the modulus is printed, so the string holds none of the private values.
	return new StringBuffer()
	    .append("{ modulus = ").append(modulus).append(" }").toString();
    }

    @Override
	public void writeExternal(ObjectOutput s)
	throws IOException
    {
	// The whole encoding is stored as a single byte array, which readExternal parses back through
	// input.
	s.writeObject(Utils.toBytes(this));
    }

    @Override
	public void readExternal(ObjectInput s)
	throws IOException, ClassNotFoundException
    {
	byte[] b;
	try {
	    // An object that is not a byte array is reported as InvalidInputException.
	    b = (byte[]) s.readObject();
	} catch(ClassCastException e) {
	    throw new InvalidInputException(e);
	}
	input(new UnsyncByteArrayInputStream(b));
    }

    private BigInteger publicExponent, prime1, prime2;
    private BigInteger exponent1, exponent2, coefficient;

    // the contents of the key, not the PrivateKeyInfo
    private ASN1Sequence keyContents = null;
    private AlgorithmIdentifier algID = null;
    private ASN1Sequence pki = null;   // PrivateKeyInfo
}
