package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * The SHA family of digests: SHA-1 (the default, 64-byte blocks, 20-byte result), SHA-256 (64,
 * 32), SHA-384 (128, 48) and SHA-512 (128, 64), chosen by setAlgID. The identifier
 * 1.3.14.3.2.18 (AlgID.sha) is treated as SHA-1. The hashing itself is done by the JDK's
 * java.security.MessageDigest.
 */
public final class SHA
    extends JDKDigest
{
    /**
     * The identifier of the variant in use, as returned by getAlgID.
     */
    private AlgorithmIdentifier variant = AlgID.sha_1;

    /**
     * Creates a SHA-1 digest.
     */
    public
    SHA()
    {
        super("SHA-1", 64);
    }

    /**
     * Selects the variant by the object ID: AlgID.sha_1 (or AlgID.sha), sha_256, sha_384 or
     * sha_512. The digest is reset.
     */
    public void setAlgID(AlgorithmIdentifier algID)
        throws AlgorithmIdentifierException
    {
        ASN1ObjectID oid = algID.getOID();
        // SHA-1 is matched by either identifier, but getAlgID then reports AlgID.sha_1 even when
        // AlgID.sha was given.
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
        // Reached only after a variant was chosen, so an unrecognized identifier throws before the
        // superclass sees it.
        super.setAlgID(algID);
    }

    /**
     * Keeps the identifier that getAlgID reports in step with the JDK digest and block size passed
     * to select.
     */
    private void choose(AlgorithmIdentifier variant, String jdkName, int blockSize)
    {
        this.variant = variant;
        select(jdkName, blockSize);
    }

    public AlgorithmIdentifier
    getAlgID()
    {
        return variant;
    }

    public Object clone()
    {
        final SHA rv = (SHA) super.clone();
        // Set explicitly, so the copy keeps the variant however the superclass clone copies
        // fields.
        rv.variant = variant;
        return rv;
    }
}
