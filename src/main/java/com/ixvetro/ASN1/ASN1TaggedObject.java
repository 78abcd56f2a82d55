package com.ixvetro.ASN1;

/**
 * An ASN.1 value with its own header (tag, tag class, encoding method and length).
 */
public interface ASN1TaggedObject extends ASN1Object {

    /**
     * Returns the header written in front of this object's body.
     */
    public ASN1Header getHeader();
}
