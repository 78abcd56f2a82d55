/*
 * Holds shared AlgorithmIdentifier constants, nearly all built once, when the interface is first
 * initialized, from a base arc in ASN1Utils plus one or two trailing numbers. Most use the
 * one-argument constructor, so they carry ASN.1 NULL parameters and encode as an OID followed by
 * NULL. The two built with null parameters encode the OID alone. Arcfour compares incoming
 * identifiers with these by OID only and hands out clones rather than the shared instance.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;

/**
 * A few commonly used algorithm identifiers. Not guaranteed to be a complete list.
 */
public interface AlgID {
	/**
	 * Each field is a single shared object, and AlgorithmIdentifier.input can overwrite an
	 * instance in place, so code that gives an identifier to a caller clones it first, as
	 * Arcfour.getAlgID does with RC4.
	 */
	public static AlgorithmIdentifier desECB = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 6));
	public static AlgorithmIdentifier desCBC = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 7));
	public static AlgorithmIdentifier DES_EDE3_ECB = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 17));
	/**
	 * Unlike the other DES entries, this one hangs off the rsaID arc with two trailing numbers.
	 */
	public static AlgorithmIdentifier DES_EDE3_CBC = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 3, 7));
	
	/**
	 * Algorithm identifier for RSA with PKCS #1 v1.5 padding.
	 */
	public static AlgorithmIdentifier rsaEncryption = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1));
	
	/**
	 * Algorithm identifier for RSA with PKCS #1 v1.5 padding.
	 */
	public static AlgorithmIdentifier rsaWithV15Encoding = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1));
	
	public static AlgorithmIdentifier RC2_CBC = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 3, 2));
	/**
	 * Arcfour's initialize and setAlgID accept an identifier only when its OID equals this one's,
	 * ignoring its parameters.
	 */
	public static AlgorithmIdentifier RC4 = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 3, 4));
	
	/**
	 * BLOWFISH and blowfishECB are built from the same arc and numbers, both with NULL parameters,
	 * so AlgorithmIdentifier.equals between them depends only on the OID comparison; sha_1 and
	 * sha1 below are paired the same way.
	 */
	public static AlgorithmIdentifier BLOWFISH = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.dds, 1, 1));
	public static AlgorithmIdentifier blowfishECB = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.dds, 1, 1));
	public static AlgorithmIdentifier blowfishCBC = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.dds, 1, 2));
	
	public static AlgorithmIdentifier aes128_ECB = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 1));
	public static AlgorithmIdentifier aes128_CBC = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 2));
	public static AlgorithmIdentifier aes192_ECB = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 21));
	public static AlgorithmIdentifier aes192_CBC = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 22));
	public static AlgorithmIdentifier aes256_ECB = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 41));
	public static AlgorithmIdentifier aes256_CBC = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 42));
	
	public static AlgorithmIdentifier dhKeyAgreement = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 3, 1));
	
	public static AlgorithmIdentifier dh = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xkaID, 2, 1));
	
	public static AlgorithmIdentifier dsa = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xcmID, 1));
	public static AlgorithmIdentifier dsaOld = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 12));
	
	public static AlgorithmIdentifier md2WithRSAEncryption = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 2));
	public static AlgorithmIdentifier md5WithRSAEncryption = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 4));
	public static AlgorithmIdentifier sha_1WithRSAEncryption = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 5));
	
	public static AlgorithmIdentifier dsaWithSHA1 = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.xcmID, 3));
	public static AlgorithmIdentifier dsaWithSHA = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 13));
	public static AlgorithmIdentifier dsaWithSHA1Old = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 27));
	
	public static AlgorithmIdentifier md5 = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 5));
	public static AlgorithmIdentifier md2 = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.rsaID, 2, 2));
	public static AlgorithmIdentifier sha_1 = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 26));
	public static AlgorithmIdentifier sha = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 18));
	/**
	 * mgf1WithSHA1 further down uses this instance as its parameters, and interface fields
	 * initialize in textual order, so this line must stay above it.
	 */
	public static AlgorithmIdentifier sha1 = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.oiwAlgID, 26));
	public static AlgorithmIdentifier sha_256 = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 2, 1));
	public static AlgorithmIdentifier sha_384 = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 2, 2));
	public static AlgorithmIdentifier sha_512 = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.nistAlgorithms, 2, 3));
	
	public static AlgorithmIdentifier hmacMD5 = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.iana, 1, 1));
	public static AlgorithmIdentifier hmacSHA = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.iana, 1, 2));
	
	/**
	 * Passing null means toASN1Sequence writes only the OID, yet equals still matches an
	 * identifier with the same OID and NULL parameters, since it treats null and ASN1Null alike,
	 * and hashCode adds 0 for both.
	 */
	public static AlgorithmIdentifier PasswordBasedMac = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.entrustID, 66, 13), null);
	public static AlgorithmIdentifier DHBasedMac = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.entrustID, 66, 30), null);
	
	/**
	 * MGF1 using SHA-1 as its hash function.
	 */
	public static AlgorithmIdentifier mgf1WithSHA1 = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 1, 8), sha1);
	
	/**
	 * This identifies an OAEP padded RSA encryption operation.
	 */
	public static AlgorithmIdentifier rsaWithOAEPEncoding = new OAEPAlgorithmIdentifier();
}
