package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.cert.GeneralNames;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An extension that contains one or more GeneralName objects which represent alternative
 * identities of the subject: SEQUENCE SIZE (1..MAX) OF GeneralName.
 */
public class SubjectAltNameExtension extends X509Extension {

  /**
   * The object ID is fixed, so every instance reports subjectAltName whatever its value holds.
   */
  private static final ASN1ObjectID TYPE = PKIX.id_ce_subjectAltName;

  /**
   * Null until the vector constructor sets it or decodeValue parses it from the encoded value on
   * first access.
   */
  private Vector subjectAltName;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public SubjectAltNameExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension containing the GeneralName objects in v.
   *
   * @param  v      a vector of GeneralName objects
   * @param  crit   indicates if the extension is critical
   */
  public SubjectAltNameExtension(Vector v, boolean crit) {
    super(TYPE, crit);
    subjectAltName = v;
    // toByteArray marks the value decoded, so the accessors return v as given and never reparse
    // the encoding.
    setValue(toByteArray());
  }

  /**
   * Gets an enumeration of the GeneralName objects in this extension.
   */
  public Enumeration subjectAltName() {
    // Lazy parse on first access; a bad encoding throws IllegalStateException here rather than at
    // construction.
    if (!isDecoded)
      decodeValue();

    return subjectAltName.elements();
  }

  private byte[] toByteArray() {
    byte[] result = com.ixvetro.utils.Utils.toBytes(new ASN1Sequence(subjectAltName));
    // The vector is the source of the encoding, so there is nothing left to parse back.
    isDecoded = true;
    return result;
  }

  /**
   * Decoded by GeneralNames, which rejects an empty sequence; errors become
   * IllegalStateException.
   */
  private void decodeValue() {
    try {
      subjectAltName = new GeneralNames(new UnsyncByteArrayInputStream(getValue())).getGeneralNames();
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    return "subjectAltNameExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = " + subjectAltName + "}";
  }
}
