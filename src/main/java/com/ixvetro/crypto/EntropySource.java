package com.ixvetro.crypto;

/**
 * EntropySource is the abstract class implemented by all methods providing
 * high quality entropy. A shared default is made available.
 */
public abstract class EntropySource 
{

    protected EntropySource()
    {
    }

    public abstract byte generateByte();

    /**
     * Fills the whole buffer one byte at a time and returns the same array.
     */
    public synchronized byte[] generateBytes(byte[] buffer)
    {
        for(int i = 0; i < buffer.length; i++)
            buffer[i] = generateByte();
        return buffer;
    }

    public abstract void clear();

    private static EntropySource defaultEntropySource = null;
    private static final Object lock = new Object();

    /**
     * The default entropy source is created on request.
     */
    public static EntropySource getDefault() {
	// Lazy creation under the lock, so concurrent callers get a single shared instance.
	synchronized(lock) {
	    if (defaultEntropySource == null)  {
		defaultEntropySource = new SREntropySource();
	    }
	}
	return defaultEntropySource;
    }

    /**
     * Set the default entropy source
     */
    public static void setDefault(EntropySource es) {
	// Setting null makes the next getDefault create a new SREntropySource.
	synchronized(lock) {
	    defaultEntropySource =  es;
	}
    }
}
