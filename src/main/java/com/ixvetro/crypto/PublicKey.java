package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;

/**

This interface declares that a PublicKey is a Key and an ASN1Object,
thus guaranteeing that the implementing class is encodable and has
the specified methods.

*/
public interface PublicKey extends Key, ASN1Object {
  /**
   * The algorithm identifier and key contents arrive as separate parts, matching getAlgID and
   * getContents.
   */
  public void initialize (AlgorithmIdentifier algId, ASN1Object key) 
    throws AlgorithmIdentifierException,InvalidInputException;
  public AlgorithmIdentifier getAlgID ();
  public ASN1Object getContents();
}
