package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.GeneralNames;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;

/**
 * The certificate issuer CRL entry extension, naming the issuer of the certificate in an
 * indirect CRL as GeneralNames. RFC 5280 requires CRL issuers to mark it critical.
 */
public class CRLCertificateIssuerExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_certificateIssuer;

  private GeneralNames certificateIssuer;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public CRLCertificateIssuerExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension containing the issuer names.
   *
   * @param  crit   indicates if the extension is critical
   */
  public CRLCertificateIssuerExtension(GeneralNames names, boolean crit) {
    super(TYPE, crit);
    certificateIssuer = names;
    setValue(toByteArray());
  }

  /**
   * Returns the names of the certificate issuer.
   */
  public GeneralNames getCertificateIssuer() {
    if (!isDecoded)
      decodeValue();

    return certificateIssuer;
  }

  private byte[] toByteArray() {
    // The extension value is the GeneralNames encoding itself, with no wrapper around it.
    byte[] result = com.ixvetro.utils.Utils.toBytes(certificateIssuer);
    // Marks the field as current so getCertificateIssuer does not reparse the value just set.
    isDecoded = true;
    return result;
  }

  /**
   * GeneralNames rejects an empty sequence; errors become IllegalStateException.
   */
  private void decodeValue() {
    try {
      // The whole value is parsed as one GeneralNames.
      certificateIssuer = new GeneralNames(new UnsyncByteArrayInputStream(getValue()));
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

    return "CRLCertificateIssuerExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = " + certificateIssuer.getGeneralNames() + "}";
  }
}
