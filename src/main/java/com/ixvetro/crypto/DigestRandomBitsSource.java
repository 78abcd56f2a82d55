/*
 * Generates pseudorandom bytes from a message digest. Seeding hashes the old pool together with
 * new material into a fresh pool, and each output block is the digest of the pool and an
 * incrementing counter. Callers must call initialize with a digest identifier and then a seed
 * method before randomByte or randomBytes, which throw IllegalStateException until seeded. clear
 * wipes the pool and requires reseeding.
 */
package com.ixvetro.crypto;

/**
 * RandomBitsSource that produces output by hashing a seeded pool
 * together with a running counter.
 */
public abstract class DigestRandomBitsSource extends RandomBitsSource 
{

    /**
     * current holds the latest output block and index the next unread byte in it; starting empty
     * forces a new block on the first request.
     */
    private byte[] pool, current = new byte[0];
    private long count;
    private int index;
    private MessageDigest md;
    private boolean seeded = false;
    private static final int DEFAULT_SEED_SIZE = 20;

    protected DigestRandomBitsSource()
    {
    }

    protected synchronized void initialize(AlgorithmIdentifier algID)
    {
        try {
            md = MessageDigest.getInstance(algID);
        } catch (AlgorithmIdentifierException e) {
            throw new RuntimeException(e.toString());
        }
        pool = new byte[md.blockSize()];
        seeded = false;
    }

    /**
     * Mixes the previous pool in, so successive seeds accumulate. After this the pool has the
     * digest's length rather than the block size.
     */
    public synchronized void seed(byte[] seed)
    {
        md.init();
        md.update(pool);
        md.update(seed);
        md.computeCurrent();
        pool = md.digestBits;
        index = 0;
        current = new byte[0];
        seeded = true;
    }

    public synchronized void seed(Object obj) 
    {
	md.init();
	md.update(pool);
	md.update(obj.hashCode());
	md.update(obj.toString());
	md.computeCurrent();
	pool = md.digestBits;
	index = 0;
	current = new byte[0];
	seeded = true;
    }

    public synchronized void seed() 
    {
	seed(EntropySource.getDefault());
    }

    public synchronized void seed(EntropySource es) 
    {
	byte[] seed = new byte[DEFAULT_SEED_SIZE];
	es.generateBytes(seed);
	seed(seed);
    }

    /**
     * Get bits (just bytes in this implementation)
     */
    public synchronized byte randomByte()
    {
        if (!seeded)
            throw new IllegalStateException("PRNG has not been seeded");
        if (index == current.length) {
            md.init();
            md.update(pool);
            md.update(count++);
            md.computeCurrent();
            current = md.digestBits;
            index = 0;
        }
        return current[index++];
    }

    /**
     * Get a sequence of bits (already byte-aligned by definition.)
     */
    public synchronized byte[] randomBytes(byte[] buf)
    {
        /*
         Use either what's already in current, or fill it with
         digest(state, count) and try again.
         */

	if (!seeded)
            throw new IllegalStateException("PRNG has not been seeded");
	
	// Leftover bytes of the current block are used first. For example, with 20-byte blocks, index
	// 15 and a 30-byte buffer, 5 bytes come from the old block, one new block supplies 20 and a
	// second supplies 5. index is then 5, which leaves that block's last 15 bytes for the next
	// call.
	int n = Math.min(current.length - index, buf.length);
        System.arraycopy(current, index, buf, 0, n);
        index += n;
        int m = buf.length;
        while (n < m) {
            md.init();
            md.update(pool);
            md.update(count++);
            md.computeCurrent();
            current = md.digestBits;
            index = Math.min(current.length, buf.length - n);
            System.arraycopy(md.digestBits, 0, buf,
                             n, index);
            n += current.length;
        }
        return buf;
    }
    
    /**
     * Wipes the pool and sets seeded to false, so output throws until a seed method runs again.
     */
    public synchronized void clear() 
    {
        if (pool != null)
            for (int i = 0; i<pool.length; i++)
                pool[i] = 0;
        if (md != null)
            md.init();
        current = null;
        index = 0;
        count = 0;
        seeded = false;
    }
}
