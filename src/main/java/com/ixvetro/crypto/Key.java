package com.ixvetro.crypto;

/**
 * A key is made up of an algorithm identifier and possibly also
 * parameters. The interface allows for the "invalidation" of keys.
 */
public interface Key  extends Cloneable
{
    //
    // Key methods
    //

    /**
     * Get the algorithm name.
     */
    String getAlgorithm();

    /**
     * Get the external format name.
     */
    String getFormat();

    /**
     * Get the external encoding for this key.
     */
    byte[] getEncoded();

    int getBitLength();

    public void erase();

    /**
     * Redeclared public because Object.clone is protected, which lets callers clone through this
     * interface.
     */
    public Object clone();
}
