/*
 * Performs one side of a Diffie-Hellman exchange. It either builds a group itself, with p = 2q+1
 * for a generated prime q and g = 4, or takes p and g from the caller. It then picks a secret
 * exponent x and publishes g^x mod p. The peer's public value goes to getKey, which raises it to x
 * modulo p to give the shared secret. One of the initialize methods must run before myValue or
 * getKey, because the no-argument constructor and the reflective getInstance leave every field
 * null.
 */
package com.ixvetro.crypto;

import com.ixvetro.math.Prime;
import com.ixvetro.utils.OIDManager;

import java.math.BigInteger;

public class DiffieHellman 
{
    /**
     * x is the secret exponent, and gx = g^x mod p is the value sent to the other party.
     */
    protected BigInteger p, g, x, gx;
    
    private final static BigInteger ONE = BigInteger.valueOf(1);

    public DiffieHellman()
    {
    }

    public DiffieHellman(RandomBitsSource rbs, int nBits)
	throws IllegalArgumentException
    {
        this();
        initialize(rbs, nBits);
    }

    public DiffieHellman(BigInteger p, BigInteger g, RandomBitsSource rbs)
    {
        this();
        initialize(p, g, rbs);
    }

    /**
     * Creates, through its no-argument constructor, the class named by the "cipher" property
     * registered for the DH key agreement OID. Every reflection failure becomes an
     * AlgorithmIdentifierException.
     */
    public static DiffieHellman getInstance()
	throws AlgorithmIdentifierException
    {
	String className = 
	    OIDManager.getOIDManager().getProperty(AlgID.dhKeyAgreement.getOID(), 
						   "cipher");
	if (className == null)
	    throw new AlgorithmIdentifierException("DiffieHellman algID not found");
	try {
	    return (DiffieHellman)Class.forName(className).newInstance();
	} catch (IllegalAccessException e) {
	    throw new AlgorithmIdentifierException("Unable to instantiate "
						   +className+":"+e.toString());
	} catch (InstantiationException e) {
	    throw new AlgorithmIdentifierException("Unable to instantiate "
						   +className+":"+e.toString());
	} catch (ClassNotFoundException e) {
	    throw new AlgorithmIdentifierException("Class "+className+" not found.");
	} catch (ClassCastException e) {
	    throw new AlgorithmIdentifierException("Class does not implement Cipher.");
	}
    }

    public static DiffieHellman getInstance(RandomBitsSource rbs, int nBits)
	throws IllegalArgumentException, AlgorithmIdentifierException
    {
	DiffieHellman cipher = getInstance();
	cipher.initialize(rbs, nBits);
	return cipher;
    }

    public static DiffieHellman getInstance(BigInteger p, BigInteger g,
					    RandomBitsSource rbs)
	throws AlgorithmIdentifierException
    {
	DiffieHellman cipher = getInstance();
	cipher.initialize(p, g, rbs);
	return cipher;
    }

    public void initialize(RandomBitsSource rbs, int nBits)
    {
        generatePandG(rbs, nBits);
        generateValues(rbs);
    }

    public void initialize(BigInteger p, BigInteger g, RandomBitsSource rbs)
    {
        this.p = p;
        this.g = g;
        generateValues(rbs);
    }

    protected void generatePandG(RandomBitsSource rbs, int nBits)
    {
        do {
            // Doubles a generated prime and adds one, retrying until the result is also prime: a q
            // of 11 gives p = 23 and is kept, while a q of 13 gives 27 and is retried.
            p = Prime.generatePrime(nBits, rbs).shiftLeft(1).add(ONE);
        } while (!p.isProbablePrime(100));
        g = BigInteger.valueOf(4);
    }
    
    protected void generateValues(RandomBitsSource rbs)
    {
        // pick 1 < x < p such that g^x mod p != 1
        do {
            do {
                // Draws as many bits as p has and retries until 1 < x < p.
                x = rbs.randomBigInteger(p.bitLength());
            } while (x.compareTo(ONE) <= 0 || x.compareTo(p) >= 0);

            // With p = 23 and g = 4, x = 11 gives 4^11 mod 23 = 1, so the outer loop draws again.
            gx = g.modPow(x, p);
        } while (gx.equals(ONE));
    }
    
    public BigInteger getPrime() { return p; }
    public BigInteger getGen() { return g; }
    public BigInteger myValue() { return gx; }

    /**
     * With p = 23 only values 2 through 21 pass the check. Both p and x must already be set by
     * initialize.
     */
    public BigInteger getKey(BigInteger yValue)
    {
        // the other party's value must satisfy 1 < y < p-1
        if (yValue.compareTo(ONE) <= 0
            || yValue.compareTo(p.subtract(ONE)) >= 0)
            throw new IllegalArgumentException("Diffie-Hellman value out of range");
        return (yValue.modPow(x, p));
    }

    /**
     * The secret exponent x is left out.
     */
    public String toString()
    {
        return ("p = " + p + ", g = " + g + ", gx = " + gx);
    }

}
