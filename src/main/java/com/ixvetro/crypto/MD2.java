package com.ixvetro.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * MD2 digest (RFC 1319, OID 1.2.840.113549.2.2) over 16-byte blocks with a 16-byte
 * result. The hashing itself is done by the JDK's "MD2" java.security.MessageDigest, which the
 * state wraps.
 */
public final class MD2
    extends MessageDigest
{
    private MD2State state = new MD2State(newJDKDigest());

    public
    MD2()
    {
        digestBits = new byte[16];
        digestValid = false;
    }

    public AlgorithmIdentifier
    getAlgID()
    {
        return AlgID.md2;
    }

    public int blockSize()
    {
        return 16;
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

    public String algName() { return "MD2"; }

    public int getDigestLength() { return 16; }

    public Object clone()
    {
        final MD2 rv = new MD2();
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
            return java.security.MessageDigest.getInstance("MD2");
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

    final class MD2State
        extends MessageDigest.MDState
    {
        java.security.MessageDigest md;

        MD2State(java.security.MessageDigest md)
        {
            this.md = md;
        }

        public void init()
        {
            md.reset();
        }

        public Object clone()
        {
            return new MD2State(copy(md));
        }

        public void copyTo(final MDState _dst)
        {
            // The exact class is required, and a mismatch throws IllegalArgumentException.
            if (getClass() != _dst.getClass())
                throw new IllegalArgumentException("MD2State required");
            ((MD2State) _dst).md = copy(md);
        }
    }
}
