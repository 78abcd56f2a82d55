package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The CRL number extension, the sequence number of a CRL as an INTEGER (0..MAX).
 * RFC 5280 requires it to be non-critical.
 */
public class CRLNumberExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_cRLNumber;

  private BigInteger crlNumber;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public CRLNumberExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension containing the CRL number n.
   *
   * @param  crit   indicates if the extension is critical
   */
  public CRLNumberExtension(BigInteger n, boolean crit) {
    super(TYPE, crit);
    crlNumber = n;
    setValue(toByteArray());
  }

  /**
   * Returns the CRL number.
   */
  public BigInteger getCRLNumber() {
    if (!isDecoded)
      decodeValue();

    return crlNumber;
  }

  private byte[] toByteArray() {
    // n is written as given, and the 0..MAX range is not checked here. The value is a bare INTEGER
    // with no SEQUENCE around it.
    byte[] result = com.ixvetro.utils.Utils.toBytes(new ASN1Integer(crlNumber));
    // Marks the field as current so getCRLNumber does not reparse the value just set.
    isDecoded = true;
    return result;
  }

  /**
   * Reads the INTEGER; a bad encoding becomes IllegalStateException.
   */
  private void decodeValue() {
    try {
      crlNumber = ASN1Integer.inputValue(new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    // This is set only after a successful read, so a failed decode is tried again on the next
    // call.
    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    return "CRLNumberExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = " + crlNumber + "}";
  }
}
