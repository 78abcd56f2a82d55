/*
 * Carries the salt, one-way function, iteration count and MAC identifiers of a password-based MAC,
 * packed as a four-element sequence in the parameters of the PasswordBasedMac identifier. The
 * four-value constructor encodes them and hands the result to the parameters constructor, which
 * decodes them back into the fields. input does the same decoding after reading a stream, so the
 * fields are only ever set by decoding the parameters.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Describes the algorithm identifier
 * parameters for a Password-Based MAC
 * identifier.
 *
 */
public class PBMacAlgID extends AlgorithmIdentifier {

  private byte[] salt;
  private AlgorithmIdentifier owf;
  private BigInteger count;
  private AlgorithmIdentifier mac;

  /**
   * Has no parameters, so every getter returns null.
   */
  public PBMacAlgID () {
    super (AlgID.PasswordBasedMac.getOID());
  }

  public PBMacAlgID (byte[] salt, 
                     AlgorithmIdentifier owf,
                     BigInteger count,
                     AlgorithmIdentifier mac) throws AlgorithmIdentifierException {
    // Encoding first means the values pass through the same decoding checks as parsed input.
    this (PBMacAlgID.makeParameters (salt, owf, count, mac));
  }

  public PBMacAlgID (final ASN1Object params) throws AlgorithmIdentifierException {
    super (AlgID.PasswordBasedMac.getOID(), params);
    decodeParameters ();
  }

  public PBMacAlgID (InputStream is) throws IOException {
    input (is);
  }

  /**
   * Returns the stored array, not a copy.
   */
  public byte[] getSalt () {
    return salt;
  }

  public AlgorithmIdentifier getOwfAlgID () {
    return owf;
  }

  public BigInteger getCount () {
    return count;
  }

  public AlgorithmIdentifier getMacAlgID () {
    return mac;
  }

  private static ASN1Object makeParameters (byte[] salt, 
                                            AlgorithmIdentifier owf,
                                            BigInteger count, AlgorithmIdentifier mac) {
    /*
     * ASN.1:
     * 
     * SEQUENCE {
     *   salt OCTET STRING,
     *   owf AlgorithmIdentifier,
     *   iterations INTEGER,
     *   mac AlgorithmIdentifier
     * } 
     */

    ASN1Sequence sq = new ASN1Sequence ();
    sq.addElement (new ASN1OctetString (salt));
    sq.addElement (owf);
    sq.addElement (new ASN1Integer (count));
    sq.addElement (mac);

    return sq;
  }

  private void decodeParameters () throws AlgorithmIdentifierException {
    ASN1Object params = getParameters ();
    // Absent or NULL parameters leave all four fields unset instead of failing.
    if (params == null || params instanceof ASN1Null)
      return;
    
    try {
      ASN1Sequence sq = (ASN1Sequence)params;
      salt = ((ASN1OctetString)sq.elementAt(0)).getValue ();
      // The identifiers are re-read by serializing the element and parsing the bytes as an
      // AlgorithmIdentifier.
      owf = new AlgorithmIdentifier (Utils.toStream (sq.elementAt(1)));
      count = ((ASN1Integer)sq.elementAt(2)).getValue ();
      mac = new AlgorithmIdentifier (Utils.toStream (sq.elementAt(3)));
    } catch (java.io.IOException e) {
      throw new AlgorithmIdentifierException (e.toString ());
    } catch (java.lang.ClassCastException e) {
      throw new AlgorithmIdentifierException (e.toString ());
    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
      throw new AlgorithmIdentifierException (e.toString ());
    }
  }

  /**
   * Create and return a copy of this object.
   */
  public Object clone () {
    byte[] s = null;
    AlgorithmIdentifier o = null;
    AlgorithmIdentifier m = null;
    BigInteger c = null;

    if (salt != null) 
      s = salt.clone ();

    if (owf != null) 
      o = (AlgorithmIdentifier)owf.clone ();

    if (mac != null) 
      m = (AlgorithmIdentifier)mac.clone ();

    // A round trip through the byte form gives a separate BigInteger with the same value.
    if (count != null)
      c = new BigInteger (count.toByteArray ());

    try {
      return (new PBMacAlgID (s, o, c, m));
    } catch (AlgorithmIdentifierException e) {
      // clone cannot throw checked exceptions, so a construction failure is rethrown unchecked.
      throw new InvalidFormatException ("Invalid algorotihm identifier.");
    }
  }

  public void input (InputStream in) throws java.io.IOException {
    // Base fields are read first so decodeParameters sees the new parameters.
    super.input (in);
    try {
      decodeParameters ();
    } catch (AlgorithmIdentifierException e) {
      throw new java.io.IOException (e.toString ());
    }
  }
}
