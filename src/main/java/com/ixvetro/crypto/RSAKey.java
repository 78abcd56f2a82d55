package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * An ASN.1 object representing an RSA key.
 * For now there is no "public" way to create one of these.  Use
 * RSAPublicKey and RSAPrivateKey instead.
 */
public abstract class RSAKey implements Key, ASN1Object {
    protected RSAKey() {}
    
    protected RSAKey(byte[] bytes)
	throws IOException
    {
	setBytes(bytes);
    }

    protected RSAKey(InputStream in)
	throws IOException
    {
	input(in);
    }

    protected RSAKey(ASN1Sequence sequence)
	throws IOException
    {
	this(Utils.toBytes(sequence));
    }

    protected RSAKey(BigInteger modulus, BigInteger exponent) {
	setModulusExponent(modulus, exponent);
    }

    /**
     * Get the algorithm name.
     */
    @Override
	public String getAlgorithm() {
	return "RSA";
    }

    /**
     * Set the value of this key from the given byte array.
     */
    public void setBytes(byte[] bytes) throws IOException {
	// An empty array leaves the key unchanged and skips input(), so a fresh key keeps a null
	// modulus and exponent.
	if(bytes.length == 0) return;
	input(new UnsyncByteArrayInputStream(bytes));
    }

    /**
     * Get the length of the modulus, in bytes.
     */
    public int modulusLength() {
	return Utils.length(modulus);
    }

    /**
     * Get the modulus of this key, as a BigInteger.
     */
    public BigInteger getModulus() {
	return modulus;
    }

    /**
     * Get the exponent for this key, as a BigInteger.
     */
    public BigInteger getExponent() {
	return exponent;
    }

    /**
     * Set the modulus and exponent of this key.
     */
    public void setModulusExponent(BigInteger modulus, BigInteger exponent) {
	this.modulus = modulus;
	this.exponent = exponent;
    }

    @Override
	public byte[] getEncoded() {
	return Utils.toBytes(this);
    }

    /**
     * Get the bit length of this key.
     */
    @Override
	public int getBitLength() {
	// A key that was never filled, or was erased, reports 0 bits instead of throwing.
	if(modulus == null) return 0;
	return modulus.bitLength();
    }

    public abstract boolean isPublic();

    @Override
	public abstract Object clone();

    @Override
	public void erase() {
	// BigInteger is immutable, so erase can only drop the references; the numbers themselves are
	// left to garbage collection.
	exponent = null;
	modulus = null;
    }

    /**
     * These fields are package-private so RSAPrivateKey can set them directly while parsing.
     */
    BigInteger modulus;
    BigInteger exponent;
}
