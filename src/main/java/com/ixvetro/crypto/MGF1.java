/*
 * Produces a mask of any requested length by hashing the seed followed by a running counter and
 * joining the digests, starting with the digest obtained for AlgID.sha1. initialize can swap in
 * another digest named in an MGF1 identifier's parameters, and getAlgID reports that choice back.
 * The one digest instance is re-initialized before every block, so calls on one object must not
 * overlap.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;

import java.util.Vector;

/**
 * PKCS#1 Mask Generation Function 1
 */
final class MGF1 extends MaskGenerator {

  private MessageDigest hash;

  MGF1 () throws AlgorithmIdentifierException {
    hash = MessageDigest.getInstance( AlgID.sha1 );
  }

  byte[] generateMask ( byte[] seed, int length) throws MaskException {
    int hLen = hash.getDigestLength();
    if ( length > (4294967296L * hLen) )
      throw new MaskException("Mask too long");
    byte[] mask = new byte[ length ];
    int counter = 0;
    int index;
    // Each pass fills one whole digest-sized block. With hLen 20 and length 50 the passes use
    // counters 0 and 1 and stop at index 40, and the tail below copies the first 10 bytes of the
    // counter-2 digest.
    for ( index = 0; (index + hLen) < length; index += hLen ) {
      hash.init();
      hash.update( seed );
      hash.update( counter++ );
      hash.computeCurrent();
      System.arraycopy( hash.getDigestBits(), 0, mask, index, hLen );
    }
    hash.init();
    hash.update( seed );
    hash.update( counter );
    hash.computeCurrent();
    System.arraycopy (hash.getDigestBits(), 0, mask, index, (length - index) );
    return (mask);
  }
  
  void initialize (AlgorithmIdentifier id)
     throws AlgorithmIdentifierException
  {
    // Only the mgf1WithSHA1 OID is accepted. Its parameters name the digest, either as an
    // AlgorithmIdentifier or as a two-element sequence of OID and parameters.
    if( id.getOID().equals( AlgID.mgf1WithSHA1.getOID() ) ) {
      AlgorithmIdentifier hashAlgID = null;
      // the parameters should be an AlgorithmIdentifier
      if ( id.getParameters() instanceof AlgorithmIdentifier ) {
	hashAlgID = (AlgorithmIdentifier)id.getParameters();
      }
      else if( id.getParameters() instanceof ASN1Sequence ) {
	// this means we should construct an
	// AlgorithmIdentifier
	ASN1Sequence seq = (ASN1Sequence)(id.getParameters());
	Vector v = seq.elements();
	if( v.size() != 2 ) {
	  throw new AlgorithmIdentifierException( 
	   "Incorrectly formatted AlgorithmIdentifer: did not have an" +
	   " AlgorithmIdentifier for its params");
	}
	if ( (v.elementAt(0) instanceof ASN1ObjectID) &&
	     (v.elementAt(1) instanceof ASN1Object) ) {
	  hashAlgID = new AlgorithmIdentifier( 
	    (ASN1ObjectID)(v.elementAt(0)), (ASN1Object)(v.elementAt(1)));
	}
	else {
	  throw new AlgorithmIdentifierException( 
	   "Incorrectly formatted AlgorithmIdentifer: did not have an" +
	   " AlgorithmIdentifier for its params");
	}
      }
      hash = MessageDigest.getInstance( hashAlgID );
    }
    else {
      throw new AlgorithmIdentifierException ( "Unknown AlgorithmIdentifier for MGF1" );
    }
  }

  AlgorithmIdentifier getAlgID() {
    return new AlgorithmIdentifier( AlgID.mgf1WithSHA1.getOID(),
				    hash.getAlgID() );
  }

  void erase() {
    hash.init();
    hash = null;
  }

  void reset() {
        hash.init();
  }
}
