package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * The name constraints extension: SEQUENCE { permittedSubtrees [0] GeneralSubtrees OPTIONAL,
 * excludedSubtrees [1] GeneralSubtrees OPTIONAL }, GeneralSubtrees ::= SEQUENCE SIZE (1..MAX) OF
 * GeneralSubtree. RFC 5280 fixes minimum at 0 and forbids maximum, so every GeneralSubtree is
 * SEQUENCE { base GeneralName } and the subtrees are held as their base names. RFC 5280 requires
 * the extension to be critical.
 */
public class NameConstraintsExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_nameConstraints;

  /**
   * GeneralName objects, or null when the field is absent.
   */
  private Vector permitted;
  private Vector excluded;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public NameConstraintsExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension from the base names of the permitted and excluded subtrees; null
   * leaves a field out.
   *
   * @param  crit   indicates if the extension is critical
   */
  public NameConstraintsExtension(Vector permitted, Vector excluded, boolean crit) {
    super(TYPE, crit);
    // The Vectors are kept by reference, but the value is encoded only here.
    this.permitted = permitted;
    this.excluded = excluded;
    setValue(toByteArray());
  }

  /**
   * Returns the GeneralName bases of the permitted subtrees, or null if absent.
   */
  public Vector getPermittedSubtrees() {
    if (!isDecoded)
      decodeValue();

    return permitted;
  }

  /**
   * Returns the GeneralName bases of the excluded subtrees, or null if absent.
   */
  public Vector getExcludedSubtrees() {
    if (!isDecoded)
      decodeValue();

    return excluded;
  }

  private byte[] toByteArray() {
    ASN1Sequence contents = new ASN1Sequence();
    // Only null leaves a field out. An empty Vector is written as an empty [0] or [1], which
    // inputSubtrees rejects on reading.
    if (permitted != null)
      contents.addElement(outputSubtrees(permitted, 0));
    if (excluded != null)
      contents.addElement(outputSubtrees(excluded, 1));
    byte[] result = com.ixvetro.utils.Utils.toBytes(contents);
    isDecoded = true;
    return result;
  }

  /**
   * Each base becomes SEQUENCE { base }, all under the implicit constructed [tag].
   */
  private static ASN1GenericConstructed outputSubtrees(Vector bases, int tag) {
    Vector subtrees = new Vector();
    for (int i=0; i<bases.size(); i++)
      subtrees.addElement(new ASN1Sequence((GeneralName) bases.elementAt(i)));
    // The constructed implicit tag replaces the SEQUENCE tag of GeneralSubtrees, giving A0 for
    // permitted and A1 for excluded.
    return new ASN1GenericConstructed(subtrees, tag);
  }

  /**
   * Errors become IllegalStateException.
   */
  private void decodeValue() {
    try {
      ASN1SequenceInputStream in =
        new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(getValue()));
      // The order matters: [0] has to be tried before [1], because each call reads only when the
      // next tag is its own.
      permitted = inputSubtrees(in, 0);
      excluded = inputSubtrees(in, 1);
      in.terminate();
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  /**
   * Reads the [tag] GeneralSubtrees if it comes next, else returns null; an empty one is
   * rejected as malformed.
   */
  private static Vector inputSubtrees(ASN1SequenceInputStream in, int tag) throws IOException {
    if (!in.hasMoreData() || in.getCurrentTag() != tag)
      return null;
    // The implicit [tag] stands in for the SEQUENCE tag, so it is restored before the contents are
    // read as a sequence.
    in.setCurrentTag(ASN1.SEQUENCE);
    ASN1SequenceInputStream sin = new ASN1SequenceInputStream(in);
    Vector bases = new Vector();
    while (sin.hasMoreData()) {
      // Each GeneralSubtree is its own SEQUENCE, and only its base name is kept.
      ASN1SequenceInputStream tin = new ASN1SequenceInputStream(sin);
      bases.addElement(new GeneralName(tin));
      tin.terminate();
    }
    sin.terminate();
    // This enforces SIZE (1..MAX) for whichever field is present.
    if (bases.size() == 0)
      throw new ASN1FormatException("No GeneralSubtree defined for name constraints");
    return bases;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    return "nameConstraintsExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = [permittedSubtrees = " + permitted +
      ", excludedSubtrees = " + excluded + "]}";
  }
}
