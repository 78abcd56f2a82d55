package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * Object identifiers of the PKIX profile (RFC 5280) and a few related arcs: certificate and CRL
 * extensions, policy qualifiers, name attributes and the Netscape and SET extension arcs.
 * Built from ASN1ObjectID alone, so other classes may copy these at class initialisation.
 */
public final class PKIX {

    /**
     * The private constructor stops any other class from creating an instance, so callers reach
     * the identifiers only through the static fields.
     */
    private PKIX() {}

    /** id-ce, 2.5.29. */
    private static final ASN1ObjectID id_ce = new ASN1ObjectID("2.5.29");
    /** 2.5.29.14 */
    public static final ASN1ObjectID id_ce_subjectKeyIdentifier = new ASN1ObjectID(id_ce, 14);
    /** 2.5.29.15 */
    public static final ASN1ObjectID id_ce_keyUsage = new ASN1ObjectID(id_ce, 15);
    /** 2.5.29.17 */
    public static final ASN1ObjectID id_ce_subjectAltName = new ASN1ObjectID(id_ce, 17);
    /** 2.5.29.18 */
    public static final ASN1ObjectID id_ce_issuerAltName = new ASN1ObjectID(id_ce, 18);
    /** 2.5.29.19 */
    public static final ASN1ObjectID id_ce_basicConstraints = new ASN1ObjectID(id_ce, 19);
    /** 2.5.29.20 */
    public static final ASN1ObjectID id_ce_cRLNumber = new ASN1ObjectID(id_ce, 20);
    /** 2.5.29.21 */
    public static final ASN1ObjectID id_ce_cRLReason = new ASN1ObjectID(id_ce, 21);
    /** 2.5.29.23 */
    public static final ASN1ObjectID id_ce_holdInstructionCode = new ASN1ObjectID(id_ce, 23);
    /** 2.5.29.24 */
    public static final ASN1ObjectID id_ce_invalidityDate = new ASN1ObjectID(id_ce, 24);
    /** 2.5.29.27 */
    public static final ASN1ObjectID id_ce_deltaCRLIndicator = new ASN1ObjectID(id_ce, 27);
    /** 2.5.29.28 */
    public static final ASN1ObjectID id_ce_issuingDistributionPoint = new ASN1ObjectID(id_ce, 28);
    /** 2.5.29.29 */
    public static final ASN1ObjectID id_ce_certificateIssuer = new ASN1ObjectID(id_ce, 29);
    /** 2.5.29.30 */
    public static final ASN1ObjectID id_ce_nameConstraints = new ASN1ObjectID(id_ce, 30);
    /** 2.5.29.31 */
    public static final ASN1ObjectID id_ce_cRLDistributionPoints = new ASN1ObjectID(id_ce, 31);
    /** 2.5.29.32 */
    public static final ASN1ObjectID id_ce_certificatePolicies = new ASN1ObjectID(id_ce, 32);
    /** 2.5.29.35 */
    public static final ASN1ObjectID id_ce_authorityKeyIdentifier = new ASN1ObjectID(id_ce, 35);
    /** 2.5.29.36 */
    public static final ASN1ObjectID id_ce_policyConstraints = new ASN1ObjectID(id_ce, 36);
    /** 2.5.29.37 */
    public static final ASN1ObjectID id_ce_extKeyUsage = new ASN1ObjectID(id_ce, 37);
    /** anyPolicy, 2.5.29.32.0 */
    public static final ASN1ObjectID anyPolicy = new ASN1ObjectID(id_ce_certificatePolicies, 0);

    /** id-pkix, 1.3.6.1.5.5.7. */
    private static final ASN1ObjectID id_pkix = new ASN1ObjectID("1.3.6.1.5.5.7");
    /** CPS pointer qualifier, 1.3.6.1.5.5.7.2.1 */
    public static final ASN1ObjectID id_qt_cps = new ASN1ObjectID(id_pkix, new int[] {2, 1});
    /** User notice qualifier, 1.3.6.1.5.5.7.2.2 */
    public static final ASN1ObjectID id_qt_unotice = new ASN1ObjectID(id_pkix, new int[] {2, 2});
    /** Authority information access, 1.3.6.1.5.5.7.1.1 */
    public static final ASN1ObjectID id_pe_authorityInfoAccess = new ASN1ObjectID(id_pkix, new int[] {1, 1});

    /** id-at, 2.5.4. */
    private static final ASN1ObjectID id_at = new ASN1ObjectID("2.5.4");
    /** CN, 2.5.4.3 */
    public static final ASN1ObjectID id_at_commonName = new ASN1ObjectID(id_at, 3);
    /** C, 2.5.4.6 */
    public static final ASN1ObjectID id_at_countryName = new ASN1ObjectID(id_at, 6);
    /** L, 2.5.4.7 */
    public static final ASN1ObjectID id_at_localityName = new ASN1ObjectID(id_at, 7);
    /** ST, 2.5.4.8 */
    public static final ASN1ObjectID id_at_stateOrProvinceName = new ASN1ObjectID(id_at, 8);
    /** O, 2.5.4.10 */
    public static final ASN1ObjectID id_at_organizationName = new ASN1ObjectID(id_at, 10);
    /** OU, 2.5.4.11 */
    public static final ASN1ObjectID id_at_organizationalUnitName = new ASN1ObjectID(id_at, 11);
    /** PKCS#9 e-mail address, 1.2.840.113549.1.9.1 */
    public static final ASN1ObjectID emailAddress = new ASN1ObjectID("1.2.840.113549.1.9.1");
    /** DC, 0.9.2342.19200300.100.1.25 */
    public static final ASN1ObjectID id_domainComponent = new ASN1ObjectID("0.9.2342.19200300.100.1.25");

    /** Netscape certificate extensions, 2.16.840.1.113730.1 */
    public static final ASN1ObjectID id_netscape_ce = new ASN1ObjectID("2.16.840.1.113730.1");
    /** Netscape certificate type, 2.16.840.1.113730.1.1 */
    public static final ASN1ObjectID id_netscape_ce_type = new ASN1ObjectID(id_netscape_ce, 1);
    /** SET certificate extensions, 2.23.42.7 */
    public static final ASN1ObjectID id_set_ce = new ASN1ObjectID("2.23.42.7");
    /** SET certificate type, 2.23.42.7.1 */
    public static final ASN1ObjectID id_set_ce_type = new ASN1ObjectID(id_set_ce, 1);
}
