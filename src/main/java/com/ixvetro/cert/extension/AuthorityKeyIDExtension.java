package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.GeneralNames;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The authority key identifier extension: SEQUENCE { keyIdentifier [0] OCTET STRING OPTIONAL,
 * authorityCertIssuer [1] GeneralNames OPTIONAL, authorityCertSerialNumber [2] INTEGER OPTIONAL },
 * all tags implicit. It identifies the key either by its identifier or by the issuer and serial
 * number of the issuer's certificate. RFC 5280 requires it to be non-critical.
 */
public class AuthorityKeyIDExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_authorityKeyIdentifier;

  private byte[] keyID;
  /**
   * GeneralName objects, or null when the field is absent.
   */
  private Vector issuer;
  private BigInteger serial;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public AuthorityKeyIDExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension containing the key identifier keyID.
   *
   * @param  crit   indicates if the extension is critical
   */
  public AuthorityKeyIDExtension(byte[] keyID, boolean crit) {
    super(TYPE, crit);
    this.keyID = keyID;
    setValue(toByteArray());
  }

  /**
   * Constructs an extension containing the issuer name and serial number of the issuer's
   * certificate.
   *
   * @param  crit   indicates if the extension is critical
   */
  public AuthorityKeyIDExtension(GeneralName issuer, BigInteger serial, boolean crit) {
    super(TYPE, crit);
    // authorityCertIssuer is GeneralNames, so the single name is held as a one-element list.
    this.issuer = new Vector();
    this.issuer.addElement(issuer);
    this.serial = serial;
    setValue(toByteArray());
  }

  /**
   * Returns the key identifier, or null if absent.
   */
  public byte[] getAuthorityKeyID() {
    if (!isDecoded)
      decodeValue();

    return keyID;
  }

  /**
   * Returns the values of the issuer's general names (an X500Name for a directoryName), or null
   * if the issuer is absent.
   */
  public Enumeration authorityCertIssuer() {
    if (!isDecoded)
      decodeValue();

    if (issuer == null)
      return null;
    // The values are copied into a new Vector, so the enumeration does not change if issuer
    // changes later.
    Vector values = new Vector();
    for (int i=0; i<issuer.size(); i++)
      values.addElement(((GeneralName) issuer.elementAt(i)).getValue());
    return values.elements();
  }

  /**
   * Returns the serial number of the issuer's certificate, or null if absent.
   */
  public BigInteger getAuthorityCertSerialNo() {
    if (!isDecoded)
      decodeValue();

    return serial;
  }

  /**
   * Absent fields are left out; present ones get implicit tags 0x80, 0xA1 and 0x82.
   */
  private byte[] toByteArray() {
    ASN1Sequence contents = new ASN1Sequence();
    if (keyID != null)
      contents.addElement(new ASN1GenericPrimitive(new ASN1OctetString(keyID), 0));
    if (issuer != null)
      contents.addElement(new ASN1GenericConstructed(issuer, 1));
    if (serial != null)
      contents.addElement(new ASN1GenericPrimitive(new ASN1Integer(serial), 2));
    byte[] result = Utils.toBytes(contents);
    // Marks the fields as current so the getters return them instead of parsing the bytes just
    // built.
    isDecoded = true;
    return result;
  }

  /**
   * Fields are read in tag order 0..2, each retagged to its universal type; errors become
   * IllegalStateException.
   */
  private void decodeValue() {
    try {
      ASN1SequenceInputStream in =
        new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(getValue()));

      // Each field is reset first, so a field absent from this encoding leaves null rather than an
      // older value.
      keyID = null;
      // Fields are tried in tag order 0, 1, 2, and each is read only when the next tag matches.
      if (in.hasMoreData() && in.getCurrentTag() == 0) {
        // The implicit [0] replaces the OCTET STRING tag, so it is turned back into universal 4
        // for the OCTET STRING reader.
        in.setCurrentTag(4);  // OCTET STRING
        keyID = ASN1OctetString.inputValue(in);
      }

      issuer = null;
      if (in.hasMoreData() && in.getCurrentTag() == 1) {
        // [1] is constructed and stands in for the SEQUENCE of GeneralNames, so it is retagged
        // before GeneralNames reads it.
        in.setCurrentTag(ASN1.SEQUENCE);
        issuer = new GeneralNames(in).getGeneralNames();
      }

      serial = null;
      if (in.hasMoreData() && in.getCurrentTag() == 2) {
        // Universal INTEGER is also tag 2, so the number matches the context tag [2].
        in.setCurrentTag(2);  // INTEGER
        serial = ASN1Integer.inputValue(in);
      }

      in.terminate();
    } catch (IOException e) {
      // The getters and toString declare no IOException, so a bad encoding surfaces unchecked.
      throw new IllegalStateException(e.toString());
    }
    // This is set only after a successful read, so a failed decode is tried again on the next
    // call.
    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    return "authorityKeyIDExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = [keyIdentifier = " + (keyID == null ? null : Utils.toHexString(keyID)) +
      ", authorityCertIssuer = " + issuer +
      ", authorityCertSerialNumber = " + serial + "]}";
  }
}
