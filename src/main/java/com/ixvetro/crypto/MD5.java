package com.ixvetro.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest (RFC 1321, OID 1.2.840.113549.2.5) over 64-byte blocks with a 16-byte
 * result. The hashing itself is done by the JDK's "MD5" java.security.MessageDigest, which the
 * state wraps.
 */
public final class MD5
    extends MessageDigest
{
    private MD5State state = new MD5State(newJDKDigest());

    public
    MD5()
    {
        digestBits = new byte[16];
        digestValid = false;
    }

    public AlgorithmIdentifier
    getAlgID()
    {
        return AlgID.md5;
    }

    public int blockSize()
    {
        return 64;
    }

    public void init()
    {
        state.init();
        digestValid = false;
    }

    public void update(final byte b)
    {
        state.md.update(b);
        digestValid = false;
    }

    public void update(final byte[] b, int offset, int count)
    {
        state.md.update(b, offset, count);
        digestValid = false;
    }

    /**
     * Finishes a copy of the running hash, so hashing can continue past this call. Each call
     * stores a new digestBits array.
     */
    public void computeCurrent()
    {
        digestBits = copy(state.md).digest();
        digestValid = true;
    }

    public String algName() { return "MD5"; }

    public int getDigestLength() { return 16; }

    public Object clone()
    {
        final MD5 rv = new MD5();
        state.copyTo(rv.state);
        rv.digestBits = (byte[]) digestBits.clone();
        rv.digestValid = digestValid;
        return rv;
    }

    /**
     * This returns the live state, not a copy.
     */
    protected MDState getState()
    {
        return state;
    }

    protected void setState(MDState state)
    {
        // The caller's state is copied in, so later updates do not change it.
        state.copyTo(this.state);
        digestValid = false;
    }

    private static java.security.MessageDigest newJDKDigest()
    {
        try {
            return java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * A JDK digest in the middle of a message, copied so that finishing it leaves the original.
     */
    private static java.security.MessageDigest copy(java.security.MessageDigest md)
    {
        try {
            return (java.security.MessageDigest) md.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.toString());
        }
    }

    final class MD5State
        extends MessageDigest.MDState
    {
        java.security.MessageDigest md;

        MD5State(java.security.MessageDigest md)
        {
            this.md = md;
        }

        public void init()
        {
            md.reset();
        }

        public Object clone()
        {
            return new MD5State(copy(md));
        }

        public void copyTo(final MDState _dst)
        {
            // The exact class is required, and a mismatch throws IllegalArgumentException.
            if (getClass() != _dst.getClass())
                throw new IllegalArgumentException("MD5State required");
            ((MD5State) _dst).md = copy(md);
        }
    }
}
