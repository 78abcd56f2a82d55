package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The extended key usage extension. The extension contains an object id
 * indicating the intended purpose of the key contained in the certificate
 */
public class ExtKeyUsageExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_extKeyUsage;

  /**
   * Created up front, so addKeyPurpose works after the no-argument constructor.
   */
  private Vector keyPurposes = new Vector();

  public ExtKeyUsageExtension() {
    super(TYPE);
  }


  /**
   * Constructs a non-critical ExtKeyUsageExtension indicating that the private
   * key of the certificate is used for purpose.
   */
  public ExtKeyUsageExtension(ASN1ObjectID purpose) {
    this(purpose, false);
  }

  /**
   * Constructs a ExtKeyUsageExtension indicating that the private
   * key of the certificate is used for purpose.
   *
   * @param  crit   indicates if the extension is critical
   */
  public ExtKeyUsageExtension(ASN1ObjectID purpose, boolean crit) {
    super(TYPE, crit);
    keyPurposes.addElement(purpose);
    setValue(toByteArray());
  }

  /**
   * Constructs an ExtKeyUsageExtension indicating that the private
   * key of the certificate is used for purposes in Vector purposes;
   * Elements of purposes are ASN1ObjectIDs.
   *
   * @param  crit   indicates if the extension is critical
   */
  public ExtKeyUsageExtension(Vector purposes, boolean crit) {
    super(TYPE, crit);
    // Shares the caller's vector; elements that are not ASN1ObjectID make toByteArray throw
    // ClassCastException.
    keyPurposes = purposes;
    setValue(toByteArray());
  }

  /**
   * Constructs an extension from i.
   *
   * @exception IOException if i does not denote a valid encoding
   */
  public ExtKeyUsageExtension(InputStream i) throws IOException {
    super(i);
  }

  /**
   * Adds a purpose to the list of keyPurposes;
   */
  public void addKeyPurpose(ASN1ObjectID purpose) {
    // A parsed value is decoded first, so its purposes are kept.
    if (!isDecoded && getValue() != null)
      decodeValue();

    // Appends without checking for duplicates and reencodes the whole sequence.
    keyPurposes.addElement(purpose);
    setValue(toByteArray());
  }

  /**
   * Return an enumeration of object IDs contained in this extension. Each object ID
   * denotes a purpose of the key in the certificate.
   * @see com.ixvetro.ASN1.ASN1ObjectID
   * @see com.ixvetro.cert.extension.ExtKeyUsageExtension
   */
  public Enumeration getKeyPurposes() {
    if (!isDecoded)
      decodeValue();

    // The enumeration walks the live vector, so later adds can show through it.
    return keyPurposes.elements();
  }

  /**
   * Returns true if this extension contains oid.
   */
  public boolean hasKeyPurpose(ASN1ObjectID oid) {
    if (!isDecoded)
      decodeValue();

    // Matching relies on ASN1ObjectID equality.
    return keyPurposes.contains(oid);
  }

  private byte[] toByteArray() {
    ASN1Sequence contents = new ASN1Sequence();

    int len = keyPurposes.size();
    for (int i=0; i<len; i++)
      contents.addElement((ASN1ObjectID) keyPurposes.elementAt(i));

    byte[] result = com.ixvetro.utils.Utils.toBytes(contents);

    isDecoded = true;
    return result;
  }

  /**
   * Replaces keyPurposes with the decoded OIDs in encoded order. A sequence with no OIDs is
   * rejected, and errors become IllegalStateException.
   */
  private void decodeValue() {

    try {
      keyPurposes = new Vector();
      ASN1SequenceInputStream in =
        new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(getValue()));

      while (in.hasMoreData())
        keyPurposes.addElement(new ASN1ObjectID(in));

      in.terminate();

      if (keyPurposes.size() == 0)
        throw new ASN1FormatException("Malformed extension contents");

    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    StringBuffer result = new StringBuffer("extKeyUsageExtension {oid = " +
                                           TYPE.toStringCompact() +
                                           ", critical = " + getCritical() +
                                           ", value = [");

    if (keyPurposes != null) {
      result.append("OIDs of key usage = {");
      boolean firstDone = false;

      int len = keyPurposes.size();
      for (int i=0; i<len; i++) {
        if (firstDone)
          result.append(", ");

        result.append(keyPurposes.elementAt(i).toString());
        firstDone = true;
      }
      result.append("}");
    }

    result.append("]}");
    return result.toString();
  }
}
