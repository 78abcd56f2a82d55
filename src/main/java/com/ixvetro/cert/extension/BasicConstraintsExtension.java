package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;

/**
 * The basic constraints extension, telling whether the subject is a CA:
 * SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER (0..MAX) OPTIONAL }.
 */
public class BasicConstraintsExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_basicConstraints;

  private boolean ca;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public BasicConstraintsExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension stating whether the subject is a CA.
   *
   * @param  crit   indicates if the extension is critical
   */
  public BasicConstraintsExtension(boolean ca, boolean crit) {
    super(TYPE, crit);
    this.ca = ca;
    setValue(toByteArray());
  }

  /**
   * Returns true if the subject is a CA.
   */
  public boolean getCA() {
    if (!isDecoded)
      decodeValue();

    return ca;
  }

  /**
   * DEFAULT FALSE: an end entity encodes as an empty SEQUENCE (30 00), a CA as 30 03 01 01 FF.
   */
  private byte[] toByteArray() {
    ASN1Sequence contents = new ASN1Sequence();
    // DER leaves out a field equal to its DEFAULT, so cA is written only when true.
    if (ca)
      contents.addElement(new ASN1Boolean(true));
    byte[] result = com.ixvetro.utils.Utils.toBytes(contents);
    // Marks ca as current so getCA does not reparse the value just set.
    isDecoded = true;
    return result;
  }

  /**
   * Reads the BOOLEAN if the next tag is 1 and a path length INTEGER if it is 2; the path length
   * is read past, not kept. Errors become IllegalStateException.
   */
  private void decodeValue() {
    try {
      ASN1SequenceInputStream in =
        new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(getValue()));

      // Tag 1 is universal BOOLEAN; when it is not next, cA takes its DEFAULT of false.
      if (in.hasMoreData() && in.getCurrentTag() == 1)
        ca = ASN1Boolean.inputValue(in);
      else
        ca = false;

      // A path length present in the encoding is read and dropped, so it cannot be read back from
      // this object.
      if (in.hasMoreData() && in.getCurrentTag() == 2)
        ASN1Integer.inputValue(in);

      in.terminate();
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

    return "basicConstraintsExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = [cA = " + ca + "]}";
  }
}
