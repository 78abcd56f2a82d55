package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.AuthorityInfoAccess;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;

/**
 * The authority information access extension: SEQUENCE SIZE (1..MAX) OF AccessDescription, coded
 * by AuthorityInfoAccess. RFC 5280 requires it to be non-critical.
 * @see com.ixvetro.cert.AuthorityInfoAccess
 */
public class AuthorityInfoAccessExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_pe_authorityInfoAccess;

  private AuthorityInfoAccess authorityInfoAccess;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public AuthorityInfoAccessExtension() {
    // The value is parsed from getValue on first access.
    super(TYPE);
  }

  /**
   * Constructs an extension containing the access descriptions of aia.
   *
   * @param  crit   indicates if the extension is critical
   */
  public AuthorityInfoAccessExtension(AuthorityInfoAccess aia, boolean crit) {
    super(TYPE, crit);
    authorityInfoAccess = aia;
    // The bytes are taken now, so later changes to aia do not reach the stored value.
    setValue(toByteArray());
  }

  /**
   * Returns the access descriptions.
   */
  public AuthorityInfoAccess getAuthorityInfoAccess() {
    // A malformed value appears here as IllegalStateException, not while the certificate is read.
    if (!isDecoded)
      decodeValue();

    return authorityInfoAccess;
  }

  private byte[] toByteArray() {
    byte[] result = com.ixvetro.utils.Utils.toBytes(authorityInfoAccess);
    // aia is already held, so the getters skip parsing it back.
    isDecoded = true;
    return result;
  }

  /**
   * AuthorityInfoAccess rejects an empty sequence; errors become IllegalStateException.
   */
  private void decodeValue() {
    try {
      authorityInfoAccess = new AuthorityInfoAccess(new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    // This is set only after a successful parse, so a failed decode is tried again on the next
    // call.
    isDecoded = true;
  }

  public String toString() {
    // This may throw IllegalStateException for a malformed value.
    if (!isDecoded)
      decodeValue();

    return "authorityInfoAccessExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = " + authorityInfoAccess + "}";
  }
}
