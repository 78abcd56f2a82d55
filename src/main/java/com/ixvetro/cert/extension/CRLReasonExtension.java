package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An extension that represents the reason the certificate has been added to a CRL.
 * @see com.ixvetro.cert.CRLReason
 */
public class CRLReasonExtension extends X509Extension {

  /**
   * Every instance of this class carries this OID, whether it is built from a reason or decoded
   * from a stream.
   */
  private static final ASN1ObjectID TYPE = PKIX.id_ce_cRLReason;

  private CRLReason reason;

  /**
   * Leaves reason null and sets no value; the value must be set before getReason or toString
   * decodes it.
   */
  public CRLReasonExtension() {
    super(TYPE);
    reason = null;
  }

  /**
   * Constructs a non-critical extension containing reason.
   */
  public CRLReasonExtension(CRLReason reason) {
    this(reason, false);
  }

  /**
   * Constructs an extension containing reason.
   *
   * @param  crit   indicates if the extension is critical
   */
  public CRLReasonExtension(CRLReason reason, boolean crit) {
    super(TYPE, crit);
    this.reason = reason;
    setValue(toByteArray());
  }

  /**
   * Constructs an extension from i.
   *
   * @exception IOException if i does not denote a valid encoding
   */
  public CRLReasonExtension(InputStream i) throws IOException {
    super(i);
  }

  /**
   * Gets the reason contained in this extension.
   */
  public CRLReason getReason() {
    if (!isDecoded)
      decodeValue();

    return reason;
  }

  /**
   * Marks the fields as current, so getReason does not decode again the bytes that were just built
   * from them.
   */
  private byte[] toByteArray() {
    byte[] result = com.ixvetro.utils.Utils.toBytes(reason);
    isDecoded = true;
    return result;
  }

  /**
   * Getters declare no checked exception, so a bad encoding is rethrown as IllegalStateException
   * on first access.
   */
  private void decodeValue() {

    try {
      reason = new CRLReason(new UnsyncByteArrayInputStream(getValue()));

    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    return "CRLReasonExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", reason = " + getReason() + "}";
  }
}
