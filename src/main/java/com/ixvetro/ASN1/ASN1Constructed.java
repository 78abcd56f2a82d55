package com.ixvetro.ASN1;

/**
 * Marker of ASN.1 values encoded in constructed form (SEQUENCE, SET).
 */
public interface ASN1Constructed extends ASN1Object {
}
