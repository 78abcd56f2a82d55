package com.ixvetro.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * Base of the digests whose hashing is done by a JDK java.security.MessageDigest, which the
 * state wraps.
 */
abstract class JDKDigest
    extends MessageDigest
{
    private String jdkName;
    private int blockSize;
    private JDKState state;

    JDKDigest(String jdkName, int blockSize)
    {
        select(jdkName, blockSize);
    }

    /**
     * Switches to the JDK digest of that name; the digest is reset.
     */
    void select(String jdkName, int blockSize)
    {
        this.jdkName = jdkName;
        this.blockSize = blockSize;
        // A new JDK instance, so any hash in progress is dropped.
        state = new JDKState(newJDKDigest(jdkName));
        // Sized to this algorithm's digest length, 16 bytes for MD2 and MD5.
        digestBits = new byte[state.md.getDigestLength()];
        digestValid = false;
    }

    public int blockSize()
    {
        return blockSize;
    }

    public void init()
    {
        state.init();
        digestValid = false;
    }

    public void update(final byte b)
    {
        state.md.update(b);
        // Any further input invalidates previously computed digest bits.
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
        // The JDK digest() resets the object it finishes, so the copy is finished and state.md
        // keeps its input.
        digestBits = copy(state.md).digest();
        digestValid = true;
    }

    /**
     * The JDK's name of the digest, such as "MD5" or "SHA-256".
     */
    public String algName() { return jdkName; }

    public int getDigestLength() { return state.md.getDigestLength(); }

    /**
     * A deep copy, made through the subclass's public no-argument constructor.
     */
    public Object clone()
    {
        try {
            // Requires a public no-argument constructor in every subclass, as MD2 and MD5 have; a
            // reflective failure becomes RuntimeException.
            final JDKDigest rv = getClass().getDeclaredConstructor().newInstance();
            rv.jdkName = jdkName;
            rv.blockSize = blockSize;
            rv.algID = algID;
            // The clone gets its own JDK digest, so the two hash independently afterwards.
            rv.state = (JDKState) state.clone();
            rv.digestBits = digestBits.clone();
            rv.digestValid = digestValid;
            return rv;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * This returns the live state, not a copy.
     */
    protected MDState getState()
    {
        // Updating the returned state changes this digest.
        return state;
    }

    /**
     * The state must come from a digest of the same algorithm.
     */
    protected void setState(MDState state)
    {
        // The caller's state is copied in, so later updates do not change it.
        state.copyTo(this.state);
        digestValid = false;
    }

    private static java.security.MessageDigest newJDKDigest(String name)
    {
        try {
            return java.security.MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            // An algorithm the JDK does not provide is reported as an unchecked exception.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * A JDK digest in the middle of a message, copied so that finishing it leaves the original.
     */
    private static java.security.MessageDigest copy(java.security.MessageDigest md)
    {
        try {
            // A JDK digest that cannot be cloned makes computeCurrent and clone throw
            // RuntimeException.
            return (java.security.MessageDigest) md.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.toString());
        }
    }

    final class JDKState
        extends MessageDigest.MDState
    {
        java.security.MessageDigest md;

        JDKState(java.security.MessageDigest md)
        {
            this.md = md;
        }

        public void init()
        {
            md.reset();
        }

        public Object clone()
        {
            // Copies the JDK digest mid-message, so the clone continues from the same input.
            return new JDKState(copy(md));
        }

        public void copyTo(final MDState _dst)
        {
            // The exact class and the same algorithm are required; a mismatch throws
            // IllegalArgumentException.
            if (getClass() != _dst.getClass()
                || !((JDKState) _dst).md.getAlgorithm().equals(md.getAlgorithm()))
                throw new IllegalArgumentException("State of " + md.getAlgorithm() + " required");
            ((JDKState) _dst).md = copy(md);
        }
    }
}
