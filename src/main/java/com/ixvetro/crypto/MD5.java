package com.ixvetro.crypto;

/**
 * MD5 digest (RFC 1321, OID 1.2.840.113549.2.5) over 64-byte blocks with a 16-byte result. The hashing itself is
 * done by the JDK's "MD5" java.security.MessageDigest.
 */
public final class MD5
    extends JDKDigest
{
    public
    MD5()
    {
        // 64 is MD5's block size in bytes, reported by blockSize.
        super("MD5", 64);
    }

    public AlgorithmIdentifier
    getAlgID()
    {
        return AlgID.md5;
    }
}
