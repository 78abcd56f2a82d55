package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;

/**
 * The policy constraints extension: SEQUENCE { requireExplicitPolicy [0] SkipCerts OPTIONAL,
 * inhibitPolicyMapping [1] SkipCerts OPTIONAL }, SkipCerts ::= INTEGER (0..MAX), tags implicit.
 * At least one field must be present; RFC 5280 requires the extension to be critical.
 */
public class PolicyConstraintsExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_policyConstraints;

  /**
   * Number of certificates that may follow, or -1 when the field is absent.
   */
  private int requireExplicitPolicy = -1;
  /**
   * This follows the same rule as requireExplicitPolicy: -1 means absent.
   */
  private int inhibitPolicyMapping = -1;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public PolicyConstraintsExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension from the two skip counts; -1 leaves a field out.
   *
   * @param  crit   indicates if the extension is critical
   */
  public PolicyConstraintsExtension(int requireExplicitPolicy, int inhibitPolicyMapping,
                                    boolean crit) {
    super(TYPE, crit);
    // Any negative count leaves its field out, not only -1. With both left out, the value is an
    // empty SEQUENCE (30 00), which decodeValue rejects.
    this.requireExplicitPolicy = requireExplicitPolicy;
    this.inhibitPolicyMapping = inhibitPolicyMapping;
    setValue(toByteArray());
  }

  /**
   * Returns requireExplicitPolicy, or -1 if absent.
   */
  public int getRequireExplicitPolicy() {
    if (!isDecoded)
      decodeValue();

    return requireExplicitPolicy;
  }

  /**
   * Returns inhibitPolicyMapping, or -1 if absent.
   */
  public int getInhibitPolicyMapping() {
    if (!isDecoded)
      decodeValue();

    return inhibitPolicyMapping;
  }

  /**
   * Present fields get implicit tags 0x80 and 0x81, so requireExplicitPolicy 0 alone gives
   * 30 03 80 01 00.
   */
  private byte[] toByteArray() {
    ASN1Sequence contents = new ASN1Sequence();
    // Both fields present, 0 and 2, encode as 30 06 80 01 00 81 01 02.
    if (requireExplicitPolicy >= 0)
      contents.addElement(new ASN1GenericPrimitive(new ASN1Integer(requireExplicitPolicy), 0));
    if (inhibitPolicyMapping >= 0)
      contents.addElement(new ASN1GenericPrimitive(new ASN1Integer(inhibitPolicyMapping), 1));
    byte[] result = com.ixvetro.utils.Utils.toBytes(contents);
    isDecoded = true;
    return result;
  }

  /**
   * An empty sequence is rejected as malformed; errors become IllegalStateException.
   */
  private void decodeValue() {
    try {
      ASN1SequenceInputStream in =
        new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(getValue()));
      // [0] has to be tried before [1], because each call reads only when the next tag is its own.
      requireExplicitPolicy = inputSkipCerts(in, 0);
      inhibitPolicyMapping = inputSkipCerts(in, 1);
      in.terminate();

      // At least one field must be present; this check runs after the whole sequence has been
      // read.
      if (requireExplicitPolicy < 0 && inhibitPolicyMapping < 0)
        throw new ASN1FormatException("Empty policy constraints");

    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  /**
   * Reads the [tag] SkipCerts if it comes next, else returns -1.
   */
  private static int inputSkipCerts(ASN1SequenceInputStream in, int tag) throws IOException {
    if (!in.hasMoreData() || in.getCurrentTag() != tag)
      return -1;
    // The implicit tag replaces the INTEGER tag; universal INTEGER is also number 2.
    in.setCurrentTag(2);  // INTEGER
    // intValue keeps only the low 32 bits. A count that wraps to a negative number then reads the
    // same as an absent field.
    return ASN1Integer.inputValue(in).intValue();
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    return "policyConstraintsExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = [requireExplicitPolicy = " + requireExplicitPolicy +
      ", inhibitPolicyMapping = " + inhibitPolicyMapping + "]}";
  }
}
