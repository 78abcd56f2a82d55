package com.ixvetro.crypto;

import java.math.BigInteger;

/**

This class does the raw RSA operation; no padding is applied. No safety
mechanism has been applied, like blinding etc. Hence, you want to use
another RSA implementation if you need one that does not introduce
security holes.

The operation is based on java.math.BigInteger.modPow.

*/
public final class RSA {

  private RSAKey key;
    
  /**
     Sets the key for the RSA operation. If key is:
     an RSAPublicKey, then the public exponent is used in the
        operation.
     an RSAPrivateKey, then the chinese remainder theorem method is used
        if all CRT values are present, otherwise the private exponent is
        used with the normal modPow algorithm.
     
     @param  key the key which is either private or public. 
  */ 
  public void setKey(RSAKey key){
    this.key=key;
  }
    
  /**

     Makes the RSA operation.

     @param op the operand of the operation.
     @return the result of the operand to the operation raised to the 
             correct power.
     @exception IllegalStateException if the key is not of proper type.
  */ 
  public BigInteger performOp(BigInteger op){
    // For a public key this is plain op^e mod n, with no padding.
    if(key instanceof RSAPublicKey){ 
      return op.modPow(key.getExponent(), key.getModulus());
    }
    if(key instanceof RSAPrivateKey){
      RSAPrivateKey key=(RSAPrivateKey)this.key;
      BigInteger n=key.getModulus();
      BigInteger p=key.getPrimeP();
      BigInteger q=key.getPrimeQ();
      BigInteger dP=key.getPrimeExponentP();
      BigInteger dQ=key.getPrimeExponentQ();
      BigInteger qInv=key.getCrtCoefficient();
      // CRT is used only when all five values are present; otherwise this falls back to op^d mod
      // n.
      if(   p!=null &&
	    q!=null &&
	    dP!=null &&
	    dQ!=null &&
	    qInv!=null){
	/*
	m1 = c^dP mod p
	m2 = c^dQ mod q
	h = qInv * (m1 - m2) mod p
	m = m2 + q * h mod n
	*/
	BigInteger m1 = op.mod(p).modPow(dP, p);
	// Reducing op first keeps each exponentiation on operands smaller than p or q. BigInteger.mod
	// always returns a non-negative value.
	BigInteger m2 = op.mod(q).modPow(dQ, q);
	BigInteger h = m1.subtract(m2);
	if (h.signum() < 0) { h = h.add(p); } // h is >= 0, and < p. 
	h = h.multiply(qInv);
	if (h.signum() >= 0){        // if h is positive, mod h by p.
	  h = h.mod(p);            // if negative, reduce -h by p and
	} else {                   // subtract the result from p
	  h = p.subtract(h.negate().mod(p));
	}
	// Example with p=11, q=13, qInv=6: m1=2 and m2=9 give h=-7+11=4, then 4*6 mod 11=2, and
	// m=9+2*13=35, which is 2 mod 11 and 9 mod 13.
	BigInteger m = m2.add(h.multiply(q));
	// now, m may be greater or equal n. if so, subtract once should do it.
	if (m.compareTo(n) >= 0) { m = m.subtract(n); }
	return m;
      } else {
	return op.modPow(key.getExponent(), n);
      }
    }
    // A null key also ends up here.
    throw new IllegalStateException("Unknown key class");
  }
}
