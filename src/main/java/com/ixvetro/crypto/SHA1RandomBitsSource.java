package com.ixvetro.crypto;

public class SHA1RandomBitsSource extends DigestRandomBitsSource {

    private final static int DEFAULT_SEED_SIZE = 20;
	
    /**
     * Creates a seeded SHA1 Random Bits Source.
     */
    public SHA1RandomBitsSource() {
        // Delegates so the no-argument constructor always yields a seeded source.
        this(true);
    }

    /**
     * Creates a SHA1 Random Bits Source.
     * If <tt>seed&nbsp;==&nbsp;false</tt> then the
     * <tt>SHA1RandomBitsSource</tt> returned will have
     * to be seeded.
     */
    public SHA1RandomBitsSource(boolean seed) {
        // The digest algorithm must be set before seeding, since seeding feeds the digest.
        initialize(AlgID.sha1);
        if (seed) {
            seed();
        }
    }

};
