package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An extension that contains one or more GeneralName objects which represent alternative identities
 * for the issuer of this certificate
 */
public class IssuerAltNameExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_issuerAltName;

  /**
   * Created up front, so addIssuerAltName works after the no-argument constructor.
   */
  private Vector issuerAltName = new Vector();

  public IssuerAltNameExtension() {
    super(TYPE);
  }

  /**
   * Constructs a non-critical extension containing one GeneralName object, n.
   */
  public IssuerAltNameExtension(GeneralName n) {
    this(n, false);
  }

  /**
   * Constructs an extension containing one GeneralName object, n.
   *
   * @param  crit   indicates if the extension is critical
   */
  public IssuerAltNameExtension(GeneralName n, boolean crit) {
    super(TYPE, crit);
    issuerAltName.addElement(n);
    setValue(toByteArray());
  }

  /**
   * Constructs a non-critical extension containing all GeneralName objects
   * contained in v.
   * @param  v a vector contains GeneralName objects.
   */
  public IssuerAltNameExtension(Vector v) {
    this(v, false);
  }


  /**
   * Constructs an extension containing all the GeneralName objects
   * contained in  v.
   *
   * @param  crit   indicates if the extension is critical
   * @param  v a vector contains GeneralName objects.
   */
  public IssuerAltNameExtension(Vector v, boolean crit) {
    super(TYPE, crit);
    // Shares the caller's vector rather than copying it.
    issuerAltName = v;
    setValue(toByteArray());
  }

  /**
   * Constructs an extension from i.
   *
   * @exception IOException if i does not denote a valid encoding
   */
  public IssuerAltNameExtension(InputStream i) throws IOException {
    super(i);
  }

  /**
   * Gets an enumeration contains the GeneralName objects in this extension.
   * @return an enumeration of the general names
   */
  public Enumeration issuerAltName() {
    if (!isDecoded)
      decodeValue();

    // The enumeration walks the live vector.
    return issuerAltName.elements();
  }

  /**
   * Appends a GeneralName object, n.
   */
  public void addIssuerAltName(GeneralName n) {
    // A parsed value is decoded first, so its names are kept.
    if (!isDecoded && getValue() != null)
      decodeValue();

    // Appends without checking for duplicates and reencodes the value.
    issuerAltName.addElement(n);
    setValue(toByteArray());
  }

  private byte[] toByteArray() {
    byte[] result = com.ixvetro.utils.Utils.toBytes(new ASN1Sequence(issuerAltName));
    isDecoded = true;
    return result;
  }

  /**
   * Decodes a SEQUENCE of GeneralName. An empty one is rejected as malformed, and IOException is
   * rethrown unchecked.
   */
  private void decodeValue() {

    try {
      ByteArrayInputStream extStream =
        new ByteArrayInputStream(getValue());
      ASN1SequenceInputStream in = new ASN1SequenceInputStream(extStream);

      issuerAltName = new Vector();
      while (in.hasMoreData())
        issuerAltName.addElement(new GeneralName(in));

      in.terminate();

      if (issuerAltName.size() == 0)
        throw new ASN1FormatException("No GeneralName defined for extension");

    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }

    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    StringBuffer result = new StringBuffer("issuerAltNameExtension {oid = " +
                                           TYPE.toStringCompact() +
                                           ", critical = " + getCritical() +
                                           ", value = [");

    if (issuerAltName != null) {
      result.append("issuerAltNames = {");
      boolean firstDone = false;

      int len = issuerAltName.size();
      for (int i=0; i<len; i++) {
        if (firstDone)
          result.append(", ");

        result.append(issuerAltName.elementAt(i).toString());
        firstDone = true;
      }
      result.append("}");
    }

    result.append("]}");
    return result.toString();
  }
}
