package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.security.NoSuchAlgorithmException;

/**
 * The SHA family of digests: SHA-1 (the default, 64-byte blocks, 20-byte result), SHA-256 (64,
 * 32), SHA-384 (128, 48) and SHA-512 (128, 64), chosen by setAlgID. The identifier
 * 1.3.14.3.2.18 (AlgID.sha) is treated as SHA-1. The hashing itself is done by the JDK's
 * java.security.MessageDigest, which the state wraps.
 */
public final class SHA
    extends MessageDigest
{
    /**
     * The identifier of the variant in use, as returned by getAlgID.
     */
    private AlgorithmIdentifier variant;
    private String jdkName;
    private int blockSize;
    private SHAState state;

    /**
     * Creates a SHA-1 digest.
     */
    public
    SHA()
    {
        choose(AlgID.sha_1, "SHA-1", 64);
    }

    /**
     * Selects the variant by the object ID: AlgID.sha_1 (or AlgID.sha), sha_256, sha_384 or
     * sha_512. The digest is reset.
     */
    public void setAlgID(AlgorithmIdentifier algID)
        throws AlgorithmIdentifierException
    {
        ASN1ObjectID oid = algID.getOID();
        if (oid.equals(AlgID.sha_1.getOID()) || oid.equals(AlgID.sha.getOID()))
            choose(AlgID.sha_1, "SHA-1", 64);
        else if (oid.equals(AlgID.sha_256.getOID()))
            choose(AlgID.sha_256, "SHA-256", 64);
        else if (oid.equals(AlgID.sha_384.getOID()))
            choose(AlgID.sha_384, "SHA-384", 128);
        else if (oid.equals(AlgID.sha_512.getOID()))
            choose(AlgID.sha_512, "SHA-512", 128);
        else
            throw new AlgorithmIdentifierException("Unrecognized algorithm identifier for SHA: "
                                                   + oid);
        super.setAlgID(algID);
    }

    private void choose(AlgorithmIdentifier variant, String jdkName, int blockSize)
    {
        this.variant = variant;
        this.jdkName = jdkName;
        this.blockSize = blockSize;
        state = new SHAState(newJDKDigest(jdkName));
        digestBits = new byte[state.md.getDigestLength()];
        digestValid = false;
    }

    public AlgorithmIdentifier
    getAlgID()
    {
        return variant;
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

    /**
     * "SHA-1", "SHA-256", "SHA-384" or "SHA-512".
     */
    public String algName() { return jdkName; }

    public int getDigestLength() { return state.md.getDigestLength(); }

    public Object clone()
    {
        final SHA rv = new SHA();
        rv.variant = variant;
        rv.jdkName = jdkName;
        rv.blockSize = blockSize;
        rv.algID = algID;
        rv.state = (SHAState) state.clone();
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

    /**
     * The state must come from a digest of the same variant.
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

    final class SHAState
        extends MessageDigest.MDState
    {
        java.security.MessageDigest md;

        SHAState(java.security.MessageDigest md)
        {
            this.md = md;
        }

        public void init()
        {
            md.reset();
        }

        public Object clone()
        {
            return new SHAState(copy(md));
        }

        public void copyTo(final MDState _dst)
        {
            // The exact class and the same variant are required; a mismatch throws
            // IllegalArgumentException.
            if (getClass() != _dst.getClass()
                || !((SHAState) _dst).md.getAlgorithm().equals(md.getAlgorithm()))
                throw new IllegalArgumentException("SHAState of " + md.getAlgorithm() + " required");
            ((SHAState) _dst).md = copy(md);
        }
    }
}
