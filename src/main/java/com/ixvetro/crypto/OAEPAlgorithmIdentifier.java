/*
 * Holds the hash, mask-generation and P-source identifiers that parameterize OAEP, and maps them
 * to and from a sequence of optional [0], [1] and [2] tagged elements. Building from three
 * identifiers encodes only those that differ from the defaults (SHA-1, MGF1 with SHA-1, empty P).
 * Decoding from parameters or a stream restores any omitted element to its default, so both
 * directions agree on the compact form. clone rebuilds through the three-identifier constructor,
 * which re-encodes.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * <p>
 * AlgorithmIdentifier subclass, used for
 * describing relevant parameters of OAEP algorithm.
 * Very simple.
 *
 */
public class OAEPAlgorithmIdentifier extends AlgorithmIdentifier {

  static final ASN1ObjectID OAEP_OID = 
    new ASN1ObjectID (ASN1Utils.pkcsID, 1, 7);
  static final ASN1ObjectID P_SPECIFIED_OID = 
    new ASN1ObjectID (ASN1Utils.pkcsID, 1, 9);
  /**
   * Default P source: the P-specified OID with an empty octet string, which makeParameters leaves
   * out and decodeParameters fills back in.
   */
  static final AlgorithmIdentifier pSpecifiedEmptyIdentifier = 
    new AlgorithmIdentifier (P_SPECIFIED_OID, new ASN1OctetString (new byte[0]));
    
  private AlgorithmIdentifier hashFunc;
  private AlgorithmIdentifier maskGenFunc;
  private AlgorithmIdentifier pSourceFunc;

  /**
   * Decodes the given parameters at once, so a badly ordered or malformed sequence fails
   * construction.
   */
  public OAEPAlgorithmIdentifier (final ASN1Object params) throws AlgorithmIdentifierException {
    super( OAEP_OID, params);
    decodeParameters();
  }
  /**
   * Create an identifier using the SHA1 hash,
   * PKCS#1's SHA1 mask generation function and an empty P.
   */
  public OAEPAlgorithmIdentifier() {
    this(AlgID.sha1, 
         AlgID.mgf1WithSHA1,
         pSpecifiedEmptyIdentifier);
  }
  /**
   * Create an identifier from the given hash, mask generation
   * and P source functions.
   */
  public OAEPAlgorithmIdentifier(AlgorithmIdentifier hashFunc,
				 AlgorithmIdentifier maskGenFunc,
				 AlgorithmIdentifier pSourceFunc) {
    // Fields keep the caller's identifiers, while the encoded parameters omit any that equal a
    // default.
    super( OAEP_OID, makeParameters( hashFunc, maskGenFunc, pSourceFunc ) );
    this.hashFunc = hashFunc;
    this.maskGenFunc = maskGenFunc;
    this.pSourceFunc = pSourceFunc;
  }

  /**
   * Fields are filled only by input, after the base class has read the identifier.
   */
  public OAEPAlgorithmIdentifier(InputStream inStream) throws IOException {
    input(inStream);
  }

  public AlgorithmIdentifier getHashFunc() {
    return (AlgorithmIdentifier) hashFunc.clone();
  }

  public AlgorithmIdentifier getMaskGenFunc() {
    return (AlgorithmIdentifier) maskGenFunc.clone();
  }

  /**
   * Unlike the other getters this returns the stored identifier itself, so callers share it.
   */
  public AlgorithmIdentifier getPSourceFunc() {
    return pSourceFunc;
  }
  private void decodeParameters() throws AlgorithmIdentifierException
  {
    /* parameters are a sequence of up to three optional tagged elements:
       [0] hashFunc, [1] maskGenFunc, [2] pSourceFunc;
       missing elements take their default values */
    Vector v = ((ASN1Sequence)getParameters()).elements();
    // More than three elements cannot fit the [0], [1], [2] scheme.
    if( v.size() > 3 )
      throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );

    int curr = 0;
    int size = v.size();
    
    // default values for if nothing is specified
    if( size == 0 ) {
      hashFunc = AlgID.sha1;
      maskGenFunc = AlgID.mgf1WithSHA1;
      pSourceFunc = pSpecifiedEmptyIdentifier;
      return;
    }
    // Only tags 0, 1 and 2 in rising order are accepted, and each missing one takes its default.
    // For example {[1]} gives SHA-1, the given mask function and empty P, while {[2], [0]} parses
    // [2] and then throws because an element is left. An element that is not an
    // ASN1GenericConstructed fails this cast with ClassCastException.
    ASN1GenericConstructed gt = (ASN1GenericConstructed)(v.elementAt(curr));
    
    // set the hash function
    if( gt.getTag() == 0) {
      curr++;
      Vector w = gt.elements();
      // Each tag must wrap exactly one element, either an OID-and-parameters sequence or an
      // AlgorithmIdentifier.
      if(w.size() != 1) throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
      if( w.elementAt(0) instanceof ASN1Sequence ) {
        ASN1Sequence s = (ASN1Sequence)w.elementAt(0);
        // Sequence form: element 0 is the OID, element 1 its parameters, which may be absent.
        hashFunc = new AlgorithmIdentifier( (ASN1ObjectID)s.elementAt(0), s.size() > 1 ? s.elementAt(1) : null );
      }
      else if( w.elementAt(0) instanceof AlgorithmIdentifier ) {
        hashFunc = (AlgorithmIdentifier)w.elementAt(0);
      }
      else throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
      // All elements consumed: the remaining functions keep their defaults.
      if( curr == size )
      {
        maskGenFunc = AlgID.mgf1WithSHA1;
        pSourceFunc = pSpecifiedEmptyIdentifier;
        return;
      }
      else {
        gt = (ASN1GenericConstructed)(v.elementAt(curr));
      }
    }
    else {
      // No [0] tag: the same element is re-examined as a candidate [1] or [2].
      hashFunc = AlgID.sha1;
    }
    // if that worked, get the maskGenFunc
    if( gt.getTag() == 1 ) {
      curr++;
      Vector w = gt.elements();
      if(w.size() != 1) throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
      if( w.elementAt(0) instanceof ASN1Sequence ) {
        ASN1Sequence s = (ASN1Sequence)w.elementAt(0);
        maskGenFunc = new AlgorithmIdentifier( (ASN1ObjectID)s.elementAt(0), s.size() > 1 ? s.elementAt(1) : null );
      }
      else if( w.elementAt(0) instanceof AlgorithmIdentifier ) {
        maskGenFunc = (AlgorithmIdentifier)w.elementAt(0);
      }
      else throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
      if( curr == size )
      {
        pSourceFunc = pSpecifiedEmptyIdentifier;
        return;
      }
      else {
        gt = (ASN1GenericConstructed)(v.elementAt(curr));
      }
    }
    else {
      maskGenFunc = AlgID.mgf1WithSHA1;
    }
    // if that worked, get the pSourceFunc
    if( gt.getTag() == 2 ) {
      curr++;
      Vector w = gt.elements();
      if(w.size() != 1) throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
      if( w.elementAt(0) instanceof ASN1Sequence ) {
        ASN1Sequence s = (ASN1Sequence)w.elementAt(0);
        pSourceFunc = new AlgorithmIdentifier( (ASN1ObjectID)s.elementAt(0), s.size() > 1 ? s.elementAt(1) : null );
      }
      else if( w.elementAt(0) instanceof AlgorithmIdentifier ) {
        pSourceFunc = (AlgorithmIdentifier)w.elementAt(0);
      }
      else throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
      // An element after pSourceFunc is out of order.
      if( curr != size )
        throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
    }
    else throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
  }

  public void input(InputStream orig) throws IOException {
    // The base class reads the OID and parameters first. Decode errors are rewrapped as
    // IOException to fit this method's signature.
    super.input(orig);
    try{
    decodeParameters();
    }catch(AlgorithmIdentifierException e) {
      throw new IOException( "Problem decoding the parameters: " +
			     e.getMessage() );
    }
  }
 
  private static ASN1Object makeParameters(AlgorithmIdentifier hashFunc,
					 AlgorithmIdentifier maskGenFunc,
					 AlgorithmIdentifier pSourceFunc) {
    ASN1Sequence s = new ASN1Sequence();
    // Defaults are omitted, so the all-default identifier encodes as an empty sequence.
    if(!hashFunc.equals( AlgID.sha1 ))
      s.addElement(new ASN1GenericConstructed( hashFunc, 0 ));
    if(!maskGenFunc.equals( AlgID.mgf1WithSHA1 ))
      s.addElement(new ASN1GenericConstructed( maskGenFunc, 1 ));
    if(!pSourceFunc.equals( pSpecifiedEmptyIdentifier ) )
      s.addElement(new ASN1GenericConstructed( pSourceFunc, 2 ));
    return s;
  }
  public Object clone(){
    AlgorithmIdentifier hash = null;
    AlgorithmIdentifier maskGen = null;
    AlgorithmIdentifier pSource = null;
    if(hashFunc != null)
      hash = (AlgorithmIdentifier) hashFunc.clone();
    if(maskGenFunc != null)
      maskGen = (AlgorithmIdentifier) maskGenFunc.clone();
    if(pSourceFunc != null)
      pSource = (AlgorithmIdentifier) pSourceFunc.clone();
    // Copies the three identifiers and rebuilds, so the copy's parameters are re-encoded from
    // them.
    return new OAEPAlgorithmIdentifier(hash,maskGen,pSource);
  }
}
