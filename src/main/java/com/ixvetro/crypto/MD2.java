package com.ixvetro.crypto;

/**
 * MD2 digest (RFC 1319, OID 1.2.840.113549.2.2) over 16-byte blocks with a 16-byte result. The hashing itself is
 * done by the JDK's "MD2" java.security.MessageDigest.
 */
public final class MD2
    extends JDKDigest
{
    public
    MD2()
    {
        // 16 is MD2's block size in bytes, reported by blockSize.
        super("MD2", 16);
    }

    public AlgorithmIdentifier
    getAlgID()
    {
        return AlgID.md2;
    }
}
