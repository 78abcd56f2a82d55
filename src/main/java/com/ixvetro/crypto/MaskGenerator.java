/*
 * Abstract contract for mask generation functions, with a factory that always returns an MGF1
 * configured from the given identifier.
 */
package com.ixvetro.crypto;

/**
 * Mask Generator Functions
 */
abstract class MaskGenerator {

  static MaskGenerator getInstance (AlgorithmIdentifier id)
    throws AlgorithmIdentifierException
  {
    MaskGenerator mg = new MGF1 ();
    // Rejects any identifier that MGF1 does not accept.
    mg.initialize (id);
    return mg;
  }

  abstract byte[] generateMask ( byte[] seed, int length) throws MaskException;
  abstract void initialize (AlgorithmIdentifier id) throws AlgorithmIdentifierException;
  abstract AlgorithmIdentifier getAlgID();
  abstract void erase();
  abstract void reset();
}
