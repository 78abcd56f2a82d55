package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;

/**
 * The key usage extension. Usage flags are bit positions in the KeyUsage bit string:
 * digitalSignature(0), nonRepudiation(1), keyEncipherment(2), dataEncipherment(3),
 * keyAgreement(4), keyCertSign(5), cRLSign(6), encipherOnly(7), decipherOnly(8).
 */
public class KeyUsageExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_keyUsage;

  private static final String[] NAMES = {"digitalSignature", "nonRepudiation",
                                         "keyEncipherment", "dataEncipherment",
                                         "keyAgreement", "keyCertSign", "cRLSign",
                                         "encipherOnly", "decipherOnly"};

  /**
   * Indexed by usage flag; as long as the decoded bit string, or grown by setUsageFlag.
   */
  private boolean[] flags = new boolean[0];

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public KeyUsageExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension with no usage flag set; the empty bit string is encoded at once.
   *
   * @param  crit   indicates if the extension is critical
   */
  public KeyUsageExtension(boolean crit) {
    super(TYPE, crit);
    setValue(toByteArray());
  }

  /**
   * Sets usage flag i (a bit position, 0 to 8) and reencodes the value.
   */
  public void setUsageFlag(int i) {
    if (!isDecoded)
      decodeValue();

    // Decoding first keeps the flags already in the encoded value when one more is set.
    flags = setFlag(flags, i);
    // The value is reencoded after every change, so getValue always matches flags.
    setValue(toByteArray());
  }

  /**
   * Returns true if usage flag i is set; flags past the encoded length read as not set.
   */
  public boolean hasUsageFlag(int i) {
    if (!isDecoded)
      decodeValue();

    // The length check comes first, so bits past the encoding read as false; a negative i throws
    // ArrayIndexOutOfBoundsException.
    return i < flags.length && flags[i];
  }

  private byte[] toByteArray() {
    byte[] result = encodeFlags(flags);
    isDecoded = true;
    return result;
  }

  /**
   * Reads the BIT STRING; a bad encoding becomes IllegalStateException.
   */
  private void decodeValue() {
    try {
      flags = decodeFlags(getValue());
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  /**
   * Returns flags with flag i set, grown to i + 1 entries if shorter. Shared with
   * NetscapeCertTypeExtension.
   */
  static boolean[] setFlag(boolean[] flags, int i) {
    // A negative i skips growing and throws on the assignment below.
    if (i >= flags.length) {
      boolean[] newFlags = new boolean[i + 1];
      // The flags set so far are copied into the longer array.
      System.arraycopy(flags, 0, newFlags, 0, flags.length);
      flags = newFlags;
    }
    flags[i] = true;
    return flags;
  }

  /**
   * Encodes flags as a BIT STRING without trailing clear bits, as DER wants for named bit lists
   * (keyCertSign and cRLSign give 03 02 01 06). Shared with NetscapeCertTypeExtension.
   */
  static byte[] encodeFlags(boolean[] flags) {
    int n = flags.length;
    // Trailing clear flags are dropped. digitalSignature alone gives n = 1, which encodes as 03 02
    // 07 80; no flag set gives n = 0, an empty bit string.
    while (n > 0 && !flags[n - 1])
      n--;
    ASN1BitString bits = new ASN1BitString(n);
    for (int i=0; i<n; i++)
      if (flags[i])
        bits.setBit(i);
    return com.ixvetro.utils.Utils.toBytes(bits);
  }

  /**
   * Decodes a BIT STRING into one flag per bit. Shared with NetscapeCertTypeExtension.
   */
  static boolean[] decodeFlags(byte[] value) throws IOException {
    ASN1BitString bits = new ASN1BitString(new UnsyncByteArrayInputStream(value));
    // The array is as long as the encoded bit string, so trailing clear bits that are present in
    // the encoding are kept as false entries.
    boolean[] flags = new boolean[bits.bitLength()];
    for (int i=0; i<flags.length; i++)
      flags[i] = bits.testBit(i);
    return flags;
  }

  /**
   * Names of the set flags, separated by ", "; flags without a name print as their number.
   */
  static String flagsToString(boolean[] flags, String[] names) {
    StringBuffer result = new StringBuffer();
    for (int i=0; i<flags.length; i++) {
      if (!flags[i])
        continue;
      if (result.length() > 0)
        result.append(", ");
      // A set flag past the names prints as its index, for example 9 after decipherOnly.
      result.append(i < names.length ? names[i] : String.valueOf(i));
    }
    return result.toString();
  }

  public String toString() {
    if (!isDecoded)
      decodeValue();

    return "keyUsageExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = {" + flagsToString(flags, NAMES) + "}}";
  }
}
