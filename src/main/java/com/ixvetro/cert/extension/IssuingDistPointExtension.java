/*
 * Holds the fields of a CRL issuing distribution point (a name, user-only and CA-only flags,
 * reason flags and an indirect-CRL flag) and keeps them in step with the encoded extension value.
 * Getters decode lazily through decodeValue while isDecoded is false. Setters decode first, change
 * one field, then re-encode through toByteArray, which also sets isDecoded. decodeValue reads
 * optional context-tagged elements 0 to 4 in that order and resets any that are absent to null or
 * false.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRLDistPointName;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An extension that is used in a CRL to indicate if the CRL contains either
 * all reason or some of the reasons.
 */
public class IssuingDistPointExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_issuingDistributionPoint;

  private CRLDistPointName distPointName;
  private boolean onlyContainsUserCerts;
  private boolean onlyContainsCACerts;
  /**
   * Indexed by CRLReason.getValue(); a null array means no reason flags are set.
   */
  private boolean reasons[];
  /**
   * Raised once per doSetReasonFlag call and once per bit read in decodeValue, and never lowered;
   * toByteArray writes the reason bit string only while it is above zero.
   */
  private int reasonsCount;
  private boolean indirectCRL;

  /**
   * Sets no value; if getValue() is still null when a getter first runs, decodeValue encodes these
   * defaults before parsing them.
   */
  public IssuingDistPointExtension() {
    super(TYPE);
    distPointName = null;
    onlyContainsUserCerts = false;
    onlyContainsCACerts = false;
    indirectCRL = false;
  }

  /**
   * Constructs an extension with no fields set.
   *
   * @param  crit   indicates if the extension is critical
   */
  public IssuingDistPointExtension(boolean crit) {
    super(TYPE, crit);
    // All fields are still at their defaults here, so the value is an empty sequence.
    setValue(toByteArray());
  }

  /**
   * Constructs an extension from i.
   *
   * @exception IOException if i does not denote a valid encoding
   */
  public IssuingDistPointExtension(InputStream i) throws IOException {
    super(i);
  }

  public CRLDistPointName getDistPointName() {
    if (!isDecoded)
      decodeValue();

    return distPointName;
  }

  public void setDistPointName(CRLDistPointName name) {
    // Decoding before the change fills the other fields from a parsed value; without it,
    // toByteArray would write defaults over them.
    if (!isDecoded)
      decodeValue();

    distPointName = name;
    setValue(toByteArray());
  }

  public boolean onlyContainsUserCerts() {
    if (!isDecoded)
      decodeValue();

    return onlyContainsUserCerts;
  }

  public void setOnlyContainsUserCerts(boolean b) {
    if (!isDecoded)
      decodeValue();

    onlyContainsUserCerts = b;
    setValue(toByteArray());
  }

  public boolean onlyContainsCACerts() {
    if (!isDecoded)
      decodeValue();

    return onlyContainsCACerts;
  }

  public void setOnlyContainsCACerts(boolean b) {
    if (!isDecoded)
      decodeValue();

    onlyContainsCACerts = b;
    setValue(toByteArray());
  }

  public boolean isIndirectCRL() {
    if (!isDecoded)
      decodeValue();

    return indirectCRL;
  }

  public void setIsIndirectCRL(boolean b) {
    if (!isDecoded)
      decodeValue();

    indirectCRL = b;
    setValue(toByteArray());
  }

  public boolean hasReasonFlag(CRLReason reason) {
    if (!isDecoded)
      decodeValue();

    int index = reason.getValue();
    // A null array or an index past its end gives false; for example, a decoded array of length 3
    // answers false for index 5.
    return reasons != null && index < reasons.length ? reasons[index] : false;
  }

  public void setReasonFlag(CRLReason reason) {
    if (!isDecoded)
      decodeValue();

    doSetReasonFlag(reason);
    setValue(toByteArray());
  }

  public void setReasonFlags(CRLReason[] reason) {
    if (!isDecoded)
      decodeValue();

    for (int i=0; i<reason.length; i++)
      doSetReasonFlag(reason[i]);

    setValue(toByteArray());
  }

  public void clearReasonFlag(CRLReason reason) {
    if (!isDecoded)
      decodeValue();

    int index = reason.getValue();
    // Out-of-range indexes are ignored, and reasonsCount is not lowered, so the bit string is
    // still written with this bit cleared.
    if (reasons != null && index < reasons.length)
      reasons[index] = false;

    setValue(toByteArray());
  }

  public void clearAllReasonFlags() {
    if (!isDecoded)
      decodeValue();

    // With no array there is nothing to clear, and the stored value is left as it was.
    if (reasons != null) {
      for (int i=0, len=reasons.length; i<len; i++)
        reasons[i] = false;

      setValue(toByteArray());
    }
  }

  private void doSetReasonFlag(CRLReason reason) {
    // Grows the array to CRLReason.LIST.length, copying existing flags, so a shorter decoded bit
    // string can still take any listed reason before the index write below.
    if (reasons == null || reasons.length < CRLReason.LIST.length) {
      boolean newReasons[] = new boolean[CRLReason.LIST.length];
      if (reasons != null)
        System.arraycopy(reasons, 0, newReasons, 0, reasons.length);
      reasons = newReasons;
    }

    reasons[reason.getValue()] = true;
    reasonsCount++;
  }


  private byte[] toByteArray() {
    ASN1Sequence contents = new ASN1Sequence();

    if (distPointName != null)
      contents.addElement(new ASN1GenericConstructed(distPointName, 0));

    // false values are omitted from the encoding
    if (onlyContainsUserCerts)
      contents.addElement(new ASN1GenericPrimitive(new ASN1Boolean(true), 1));

    // false values are omitted from the encoding
    if (onlyContainsCACerts)
      contents.addElement(new ASN1GenericPrimitive(new ASN1Boolean(true), 2));

    if (reasons != null && reasonsCount > 0) {
      // The bit string length follows the array length, so unset flags inside the array still
      // count toward it.
      ASN1BitString r = new ASN1BitString(reasons.length);
      for (int i=0; i<reasons.length; i++)
        if (reasons[i] == true)
          r.setBit(i);

      contents.addElement(new ASN1GenericPrimitive(r, 3));
    }

    // false values are omitted from the encoding
    if (indirectCRL)
      contents.addElement(new ASN1GenericPrimitive(new ASN1Boolean(true), 4));

    // Elements were added in tag order 0 to 4, which is the order decodeValue expects.
    byte[] result = com.ixvetro.utils.Utils.toBytes(contents);
    isDecoded = true;
    return result;
  }

  private void decodeValue() {
    try {

      // No encoded value yet: encode the current fields first
      if (getValue() == null)
        setValue(toByteArray());

      UnsyncByteArrayInputStream in =
        new UnsyncByteArrayInputStream(getValue());
      ASN1SequenceInputStream extStream = new ASN1SequenceInputStream(in);

      // getCurrentTag checks the next element's tag; on a mismatch the field falls back to its
      // default and the next check sees the same element, which lets any optional element be
      // absent.
      if (extStream.hasMoreData() && extStream.getCurrentTag() == 0) {
        ASN1ConstructedInputStream new_in =
          new ASN1ConstructedInputStream(extStream, 0);
        distPointName = new CRLDistPointName(new_in);
        new_in.terminate();
      } else
        distPointName = null;

      if (extStream.hasMoreData() && extStream.getCurrentTag() == 1) {
        extStream.setCurrentTag(1);
        onlyContainsUserCerts = ASN1Boolean.inputValue(extStream);
      } else
        onlyContainsUserCerts = false;

      if (extStream.hasMoreData() && extStream.getCurrentTag() == 2) {
        extStream.setCurrentTag(1);
        onlyContainsCACerts = ASN1Boolean.inputValue(extStream);
      } else
        onlyContainsCACerts = false;

      // For example, a bit string of length 4 with only bit 1 set gives reasons [false, true,
      // false, false] and adds 4 to reasonsCount.
      if (extStream.hasMoreData() && extStream.getCurrentTag() == 3) {
        extStream.setCurrentTag(3);
        ASN1BitString r = new ASN1BitString(extStream);
        int s = r.bitLength();
        reasons = new boolean[s];
        int i = 0;
        try {
          for (i=0; i<s; i++) {
            reasons[i] = r.testBit(i);
            // A set bit past CRLReason.LIST names no known reason; the catch below reports it.
            if (reasons[i] && i >= CRLReason.LIST.length)
              throw new ArrayIndexOutOfBoundsException(i);
            reasonsCount++;
          }
        } catch (ArrayIndexOutOfBoundsException e) {
          throw new ASN1FormatException("Unknown reasons flag: " + i);
        }
      } else {
        reasons = null;
        reasonsCount = 0;
      }

      if (extStream.hasMoreData() && extStream.getCurrentTag() == 4)  {
        extStream.setCurrentTag(1);
        indirectCRL = ASN1Boolean.inputValue(extStream);
      } else
        indirectCRL = false;

      extStream.terminate();
    } catch (IOException e) {
      // Getters and setters declare no IOException, so decoding failures surface as an unchecked
      // exception.
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    StringBuffer result = new StringBuffer("issuingDistPointExtension {oid = " +
                                           TYPE.toStringCompact() +
                                           ", critical = " + getCritical() +
                                           ", value = [");

    // Lets the comma before onlyContainsUserCerts appear only after a distribution point name.
    boolean prevDone = false;

    if (getDistPointName() != null) {
      result.append("distPointName = " + getDistPointName());
      prevDone = true;
    }

    if (prevDone)
      result.append(", ");

    result.append("onlyContainsUserCerts = " + onlyContainsUserCerts());

    result.append(", onlyContainsCACerts = " + onlyContainsCACerts());

    result.append(", onlySomeReasons = {");

    // Reads the field directly because the decode at the start of toString has already filled it.
    if (reasons != null) {
      // A separator is written before every index after the first, whether or not its flag is set;
      // for example, [false, true, false] prints as ", " followed by the name of LIST[1], then ",
      // ".
      boolean firstDone = true;
      for (int i=0; i<reasons.length; i++)  {

        if (!firstDone)
          result.append(", ");

        if (reasons[i] == true)
          result.append(CRLReason.LIST[i]);

        firstDone = false;
      }
    } else
      result.append("null");

    result.append("}");

    result.append(", indirectCRL = " + isIndirectCRL());
    result.append("]}");
    return result.toString();
  }
}
