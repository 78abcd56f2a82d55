/*
 * Generates RSA key pairs. initialize records the requested modulus size and random source.
 * generateKeyPair draws pairs of primes until their product has the full bit length, is coprime to
 * (p-1)(q-1), and the fixed public exponent 65537 does not divide (p-1)(q-1). It then orders the
 * primes so p is the larger and derives the private exponent and CRT values for the private key.
 */
package com.ixvetro.crypto;

import com.ixvetro.math.Prime;

import java.math.BigInteger;

public class RSAKeyPairGenerator extends KeyPairGenerator {
    @Override
	public void setAlgID(AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException
    {
	// Only the OID is compared, so parameters attached to algID are ignored. A matching identifier
	// changes no state.
	if(! algID.getOID().equals(AlgID.rsaEncryption.getOID()))
	    throw new AlgorithmIdentifierException("Unknown RSA key algorithm identifier");
    }

    @Override
	public void initialize(int bits, RandomBitsSource rbs) {
	this.bits = bits;
	setRandomBitsSource(rbs);
    }

    @Override
	public KeyPair generateKeyPair() {
	BigInteger one = BigInteger.ONE;
	long fourF = 65537;
	BigInteger pe = BigInteger.valueOf(fourF);
	BigInteger p, q, n, d, phi, pm1, qm1;
	BigInteger cp, cq, coef;

	if(rbs == null) rbs = RandomBitsSource.getDefault();

	do {
	    p = Prime.generatePrime(bits/2, rbs);
	    q = Prime.generatePrime(bits - p.bitLength(), rbs);
	    if(p.compareTo(q) == 0) continue;

	    n = p.multiply(q);
	    pm1 = p.subtract(one);
	    qm1 = q.subtract(one);
	    phi = pm1.multiply(qm1);   // phi = (p-1) * (q-1)

	    if(n.bitLength() < bits) continue;
	    if(n.gcd(phi).compareTo(one) != 0) continue;
	    if(phi.remainder(pe).signum() == 0) continue;

	    // We have found a suitable key.
	    break;
	} while(true);

	if(p.compareTo(q) < 0) {
	    BigInteger t;
	    t = p;
	    p = q;
	    q = t;
	}

	d = pe.modInverse(phi);
	cp = d.remainder(p.subtract(one));
	cq = d.remainder(q.subtract(one));
	coef = q.modInverse(p);

	return new KeyPair(new RSAPublicKey(n, pe),
				 new RSAPrivateKey(n, d, pe, p, q, cp, cq, coef));
    }

    @Override
	public String getAlgorithm() {
	return "RSA";
    }

    private int bits;
}
