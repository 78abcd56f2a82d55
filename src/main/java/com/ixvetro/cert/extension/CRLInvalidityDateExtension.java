package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.util.Date;

/**
 * The invalidity date CRL entry extension, the date on which the key was known or suspected to
 * be compromised, as a GeneralizedTime. RFC 5280 requires it to be non-critical.
 */
public class CRLInvalidityDateExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_invalidityDate;

  private Date invalidityDate;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public CRLInvalidityDateExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension containing the invalidity date d.
   *
   * @param  crit   indicates if the extension is critical
   */
  public CRLInvalidityDateExtension(Date d, boolean crit) {
    super(TYPE, crit);
    // d is held, not copied, and is encoded only here. A later change to d shows in
    // getInvalidityDate but not in the encoded value.
    invalidityDate = d;
    setValue(toByteArray());
  }

  /**
   * Returns the invalidity date.
   */
  public Date getInvalidityDate() {
    if (!isDecoded)
      decodeValue();

    return invalidityDate;
  }

  /**
   * Always a GeneralizedTime, whatever the year.
   */
  private byte[] toByteArray() {
    // true selects GeneralizedTime, which RFC 5280 requires for invalidityDate even for years
    // before 2050.
    byte[] result = com.ixvetro.utils.Utils.toBytes(new ASN1Date(invalidityDate, true));
    // Marks the field as current so getInvalidityDate does not reparse the value just set.
    isDecoded = true;
    return result;
  }

  /**
   * Reads the time; a bad encoding becomes IllegalStateException.
   */
  private void decodeValue() {
    try {
      invalidityDate = ASN1Date.inputValue(new UnsyncByteArrayInputStream(getValue()));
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

    return "CRLInvalidityDateExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = " + invalidityDate + "}";
  }
}
