package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509PolicyInformation;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The certificate policies extension. This extension can contain one or more
 * certificate policies. Each certificate policy is represented
 * by X509PolicyInformation object.
 * @see com.ixvetro.cert.X509PolicyInformation
 */
public class CertificatePoliciesExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_certificatePolicies;

  private Vector certPolicies;

  public CertificatePoliciesExtension() {
    super(TYPE);
  }

  /**
   * Constructs a non-critical CertificatePoliciesExtension containing one
   * certificate policy, p.
   */
  public CertificatePoliciesExtension(X509PolicyInformation p) {
    this(p, false);
  }

  /**
   * Constructs a CertificatePoliciesExtension containing one
   * certificate policy, p.
   *
   * @param  crit   indicates if the extension is critical
   */
  public CertificatePoliciesExtension(X509PolicyInformation p, boolean crit) {
    super(TYPE, crit);
    certPolicies = new Vector();
    certPolicies.addElement(p);

    setValue(toByteArray());
  }

  /**
   * Constructs a non-critical CertificatePoliciesExtension containing
   * certificate policies contained in the vector p.
   * @param p   a vector containing X509PolicyInformations.
   * @see com.ixvetro.cert.X509PolicyInformation
   */
  public CertificatePoliciesExtension(Vector p) {
    this(p, false);
  }

  /**
   * Constructs a CertificatePoliciesExtension containing certificate policies
   * contained in the vector p.
   * @param p   a vector containing X509PolicyInformations.
   * @param  crit   indicates if the extension is critical
   * @see com.ixvetro.cert.X509PolicyInformation
   */
  public CertificatePoliciesExtension(Vector p, boolean crit) {
    super(TYPE, crit);
    // Keeps the caller's vector itself; later changes the caller makes to it are not reencoded
    // until addCertificatePolicy runs.
    certPolicies = p;

    setValue(toByteArray());
  }

  /**
   * Constructs an extension from i.
   *
   * @exception IOException if i does not denote a valid encoding
   */
  public CertificatePoliciesExtension(InputStream i) throws IOException {
    super(i);
  }

  /**
   * Appends a certificate policy, p.
   */
  public void addCertificatePolicy(X509PolicyInformation p) {
    // A parsed value is decoded first, so its policies are kept.
    if (!isDecoded && getValue() != null)
      decodeValue();

    // The no-argument constructor leaves certPolicies null, so it is created on first add.
    if (certPolicies == null)
      certPolicies = new Vector();

    certPolicies.addElement(p);

    // Reencodes after every add, so the stored value always matches the vector.
    setValue(toByteArray());
  }

  /**
   * Returns a vector containing certificate policies.
   * Each certificate policy is represented by X509PolicyInformation objects.
   * @see com.ixvetro.cert.X509PolicyInformation
   */
  public Vector getCertificatePolicies() {
    if (!isDecoded)
      decodeValue();

    return certPolicies;
  }

  /**
   * Elements of certPolicies are encoded as the members of one SEQUENCE.
   */
  private byte[] toByteArray() {
    byte[] result = com.ixvetro.utils.Utils.toBytes(new ASN1Sequence(certPolicies));
    isDecoded = true;
    return result;
  }

  /**
   * Reads the value as a SEQUENCE of policy informations, in their encoded order. An empty
   * sequence is rejected as malformed, and any IOException becomes an IllegalStateException.
   */
  private void decodeValue() {

    try {
      UnsyncByteArrayInputStream extStream =
        new UnsyncByteArrayInputStream(getValue());
      ASN1SequenceInputStream in = new ASN1SequenceInputStream(extStream);

      certPolicies = new Vector();
      while (in.hasMoreData())
        certPolicies.addElement(new X509PolicyInformation(in));

      // Ends the sequence read once no more data remains.
      in.terminate();

      if (certPolicies.size() == 0)
        throw new ASN1FormatException("Malformed extension contents");

    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    StringBuffer result = new StringBuffer("certificatePoliciesExtension {oid = " +
                                           TYPE.toStringCompact() +
                                           ", critical = " + getCritical() +
                                           ", value = [");

    // With one policy p this prints "certificatePolicies = {" + p + "}" inside the value brackets.
    if (getCertificatePolicies() != null) {
      result.append("certificatePolicies = {");
      boolean firstDone = false;

      int len = getCertificatePolicies().size();
      for (int i=0; i<len; i++) {
        if (firstDone)
          result.append(", ");

        result.append(getCertificatePolicies().elementAt(i).toString());
        firstDone = true;
      }
      result.append("}");
    }

    result.append("]}");
    return result.toString();
  }
}
