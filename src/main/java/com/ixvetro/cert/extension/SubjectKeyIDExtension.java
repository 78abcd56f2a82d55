package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * The subject key identifier extension, an OCTET STRING identifying the certified public key.
 * RFC 5280 requires it to be non-critical.
 */
public class SubjectKeyIDExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_subjectKeyIdentifier;

  /**
   * Null until the byte constructor sets it or decodeValue reads it from the encoded value.
   */
  private byte[] subjectKeyID;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public SubjectKeyIDExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension containing the key identifier id.
   *
   * @param  crit   indicates if the extension is critical
   */
  public SubjectKeyIDExtension(byte[] id, boolean crit) {
    super(TYPE, crit);
    // The array is stored as given: later changes to it show in getSubjectKeyID but not in the
    // encoding already set.
    subjectKeyID = id;
    setValue(toByteArray());
  }

  /**
   * Returns the key identifier.
   */
  public byte[] getSubjectKeyID() {
    // Lazy parse on first access; a bad encoding throws IllegalStateException here.
    if (!isDecoded)
      decodeValue();

    // The internal array itself is returned, so changes by the caller alter this extension's
    // state.
    return subjectKeyID;
  }

  private byte[] toByteArray() {
    byte[] result = Utils.toBytes(new ASN1OctetString(subjectKeyID));
    isDecoded = true;
    return result;
  }

  /**
   * Reads the OCTET STRING; a bad encoding becomes IllegalStateException.
   */
  private void decodeValue() {
    try {
      subjectKeyID = ASN1OctetString.inputValue(new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    return "subjectKeyIDExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = " + Utils.toHexString(subjectKeyID) + "}";
  }
}
