package com.ixvetro.cert;

/**
 * The holder or issuer of a certificate, such as an X500Name.
 */
public interface Entity {
}
