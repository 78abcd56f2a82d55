package com.ixvetro.crypto;

/**
 * An implementation of a <code>RandomBitsSource</code> which uses
 * the MD5 algorithm.
 * @see <code>DigestRandomBitsSource</code>, which contains all
 *      algorithm-independent source seeding and reading functions
 */
public class MD5RandomBitsSource
    extends DigestRandomBitsSource
{
    private static final int DEFAULT_SEED_SIZE = 20;

    public
    MD5RandomBitsSource()
    {
        this(true);
    }

    /**
     * If <code>doSeed</code> is true, seed the source on construction
     */
    public
    MD5RandomBitsSource(final boolean doSeed)
    {
        // The algorithm must be set before seed() runs. The no-argument constructor always seeds.
        initialize(AlgID.md5);
        if (doSeed)
            seed();
    }
}
