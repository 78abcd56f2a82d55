package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRLDistPoint;
import com.ixvetro.cert.CRLDistPointName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * The CRL distribution points extension: SEQUENCE SIZE (1..MAX) OF DistributionPoint, each one a
 * CRLDistPoint.
 * @see com.ixvetro.cert.CRLDistPoint
 */
public class CRLDistPointExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_cRLDistributionPoints;

  private Vector distPoints;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public CRLDistPointExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension containing the CRLDistPoint objects in distPoints.
   *
   * @param  crit   indicates if the extension is critical
   */
  public CRLDistPointExtension(Vector distPoints, boolean crit) {
    super(TYPE, crit);
    // The Vector is kept by reference, but the value is encoded only here.
    this.distPoints = distPoints;
    setValue(toByteArray());
  }

  /**
   * Returns a vector of CRLDistPoint objects.
   */
  public Vector getDistPoints() {
    if (!isDecoded)
      decodeValue();

    return distPoints;
  }

  private byte[] toByteArray() {
    // Nothing here checks SIZE (1..MAX); an empty Vector is written as it is, and decodeValue
    // rejects it on reading.
    byte[] result = com.ixvetro.utils.Utils.toBytes(new ASN1Sequence(distPoints));
    isDecoded = true;
    return result;
  }

  /**
   * Reads the distribution points in order; an empty sequence is rejected as malformed, and
   * errors become IllegalStateException.
   */
  private void decodeValue() {
    try {
      ASN1SequenceInputStream in =
        new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(getValue()));

      // A new Vector is built on each decode, so earlier contents are not kept.
      distPoints = new Vector();
      while (in.hasMoreData())
        distPoints.addElement(new CRLDistPoint(in));

      in.terminate();

      // This enforces SIZE (1..MAX) after the whole sequence has been read.
      if (distPoints.size() == 0)
        throw new ASN1FormatException("No distribution point defined for extension");

    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    StringBuffer result = new StringBuffer("CRLDistPointExtension {oid = " +
                                           TYPE.toStringCompact() +
                                           ", critical = " + getCritical() +
                                           ", value = [");
    // Each point shows its full or relative name and its CRL issuer names; null when absent.
    for (int i=0; i<distPoints.size(); i++) {
      CRLDistPoint p = (CRLDistPoint) distPoints.elementAt(i);
      // distributionPoint is optional, so the name may be null.
      CRLDistPointName n = p.getDistPointName();
      if (i > 0)
        result.append(", ");
      result.append("{distPointName = " +
                    (n == null ? null : n.getFullName() != null ? n.getFullName() : n.getRelativeName()) +
                    ", cRLIssuer = " + p.getCRLIssuerNames() + "}");
    }
    result.append("]}");
    return result.toString();
  }
}
