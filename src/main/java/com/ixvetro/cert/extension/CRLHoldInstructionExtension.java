package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;

/**
 * The hold instruction code CRL entry extension, an OID telling what to do with a certificate
 * on hold: under 1.2.840.10040.2, none (.1), callissuer (.2) or reject (.3). RFC 3280 requires it
 * to be non-critical.
 */
public class CRLHoldInstructionExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_holdInstructionCode;

  private ASN1ObjectID holdInstruction;

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public CRLHoldInstructionExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension containing the hold instruction code.
   *
   * @param  crit   indicates if the extension is critical
   */
  public CRLHoldInstructionExtension(ASN1ObjectID holdInstruction, boolean crit) {
    super(TYPE, crit);
    // Any OID is accepted here, not only the three hold codes.
    this.holdInstruction = holdInstruction;
    setValue(toByteArray());
  }

  /**
   * Returns the hold instruction code.
   */
  public ASN1ObjectID getHoldInstruction() {
    if (!isDecoded)
      decodeValue();

    return holdInstruction;
  }

  private byte[] toByteArray() {
    // The extension value is the bare OID encoding, with no SEQUENCE around it.
    byte[] result = com.ixvetro.utils.Utils.toBytes(holdInstruction);
    // Marks the field as current so getHoldInstruction does not reparse the value just set.
    isDecoded = true;
    return result;
  }

  /**
   * Reads the OID; a bad encoding becomes IllegalStateException.
   */
  private void decodeValue() {
    try {
      // The whole value must be a single OID.
      holdInstruction = new ASN1ObjectID(new UnsyncByteArrayInputStream(getValue()));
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

    return "CRLHoldInstructionExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = " + holdInstruction.toStringCompact() + "}";
  }
}
