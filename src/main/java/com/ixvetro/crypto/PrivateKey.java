package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;

import java.io.Serializable;

/**

A PrivateKey contains a private key, which opposite to a public key
must be kept secret. From security reasons, this key should be erased from
memory immediately after use, or if not used for a longer interval
of time.

*/
public interface PrivateKey extends Key, ASN1Object, Serializable {
  
  /**
   * Classes found through OIDManager are created with newInstance before this call, so they need a
   * public no-argument constructor.
   */
  public void initialize (AlgorithmIdentifier algID, ASN1Object key) 
    throws AlgorithmIdentifierException,InvalidInputException;
  public AlgorithmIdentifier getAlgID ();
  public ASN1Object getContents ();
}
