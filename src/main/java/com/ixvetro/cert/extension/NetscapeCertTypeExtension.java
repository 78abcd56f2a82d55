package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;

import java.io.IOException;

/**
 * The Netscape certificate type extension, a bit string of sslClient(0), sslServer(1), smime(2),
 * objectSigning(3), reserved(4), sslCA(5), smimeCA(6) and objectSigningCA(7). The bit string is
 * coded as in KeyUsageExtension.
 */
public class NetscapeCertTypeExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_netscape_ce_type;

  private static final String[] NAMES = {"sslClient", "sslServer", "smime", "objectSigning",
                                         "reserved", "sslCA", "smimeCA", "objectSigningCA"};

  /**
   * Indexed by usage flag; as long as the decoded bit string, or grown by setUsageFlag.
   */
  private boolean[] flags = new boolean[0];

  /**
   * Constructs an extension with no value, for X509Extension.inputInstance, which sets it next.
   */
  public NetscapeCertTypeExtension() {
    super(TYPE);
  }

  /**
   * Constructs an extension with no flag set; the empty bit string is encoded at once.
   *
   * @param  crit   indicates if the extension is critical
   */
  public NetscapeCertTypeExtension(boolean crit) {
    super(TYPE, crit);
    setValue(toByteArray());
  }

  /**
   * Sets flag i (a bit position, 0 to 7) and reencodes the value.
   */
  public void setUsageFlag(int i) {
    if (!isDecoded)
      decodeValue();

    // The growing and setting are shared with KeyUsageExtension. An i past 7 is accepted and
    // prints as its number.
    flags = KeyUsageExtension.setFlag(flags, i);
    setValue(toByteArray());
  }

  /**
   * Returns true if flag i is set; flags past the encoded length read as not set.
   */
  public boolean hasUsageFlag(int i) {
    if (!isDecoded)
      decodeValue();

    // The length check comes first, so bits past the encoding read as false.
    return i < flags.length && flags[i];
  }

  private byte[] toByteArray() {
    // Trailing clear flags are dropped as in KeyUsageExtension. sslServer alone encodes as 03 02
    // 06 40.
    byte[] result = KeyUsageExtension.encodeFlags(flags);
    isDecoded = true;
    return result;
  }

  /**
   * Reads the BIT STRING; a bad encoding becomes IllegalStateException.
   */
  private void decodeValue() {
    try {
      flags = KeyUsageExtension.decodeFlags(getValue());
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

    return "netscapeCertTypeExtension {oid = " + TYPE.toStringCompact() +
      ", critical = " + getCritical() +
      ", value = {" + KeyUsageExtension.flagsToString(flags, NAMES) + "}}";
  }
}
