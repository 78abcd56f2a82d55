package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * An extension that stores the serial number of the base CRL.
 */
public class DeltaCRLIndicatorExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_deltaCRLIndicator;

  private BigInteger baseCRLNumber;

  public DeltaCRLIndicatorExtension() {
    super(TYPE);
    baseCRLNumber = null;
  }

  /**
   * Constructs a critical extension containing the base CRL serial number.
   */
  public DeltaCRLIndicatorExtension(BigInteger baseCRLNumber) {
    // Unlike the other extensions here, the public constructor always makes this one critical,
    // because the two-argument form is private.
    this(baseCRLNumber, true);
  }

  /**
   * Constructs an extension containing the base CRL serial number.
   *
   * @param  crit   indicates if the extension is critical
   */
  private DeltaCRLIndicatorExtension(BigInteger baseCRLNumber, boolean crit) {
    super(TYPE, crit);
    this.baseCRLNumber = baseCRLNumber;
    setValue(toByteArray());
  }

  /**
   * Constructs an extension from i.
   *
   * @exception IOException if i does not denote a valid encoding
   */
  public DeltaCRLIndicatorExtension(InputStream i) throws IOException {
    super(i);
  }

  /**
   * Returns the CRL serial number of the base CRL.
   */
  public BigInteger getBaseCRLNumber() {
    if (!isDecoded)
      decodeValue();

    return baseCRLNumber;
  }

  /**
   * The base CRL number is encoded as a single ASN.1 INTEGER.
   */
  private byte[] toByteArray() {
    byte[] result = com.ixvetro.utils.Utils.toBytes(new ASN1Integer(baseCRLNumber));
    isDecoded = true;
    return result;
  }

  /**
   * Reads that INTEGER back; a bad encoding becomes IllegalStateException, since the getter
   * declares no checked exception.
   */
  private void decodeValue() {

    try {
      baseCRLNumber = ASN1Integer.inputValue(new UnsyncByteArrayInputStream(getValue()));

    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    return ("deltaCRLIndicatorExtension {oid = " + TYPE.toStringCompact() +
            ", critical = " + getCritical() +
            ", value = " + getBaseCRLNumber() + "}");
  }
}
