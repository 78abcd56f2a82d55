package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * A class encapsulating an RSA public key.
 */

public class RSAPublicKey extends RSAKey 
implements PublicKey, Externalizable {

  /**
   * Null means the default rsaEncryption identifier, which getAlgID fills in lazily.
   */
  private AlgorithmIdentifier algID = null;
  /**
   * Cached modulus/exponent sequence; null forces getContents to rebuild it from the fields.
   */
  private ASN1Sequence keyContents = null;
  /**
   * Cached SubjectPublicKeyInfo used by output and length; cleared whenever the key contents
   * change.
   */
  private ASN1Sequence spki = null;

  /**
   * Construct an empty RSAPublicKey.  Its modulus and public
   * exponent are undefined.
   */
  public RSAPublicKey() {
  }

  /**
   * Construct an RSAPublicKey from an encoded version.  This is a constructor
   * for parsing keys from byte[].
   * @param encoding ASN1 encoding of the key
   */
  public RSAPublicKey(byte[] encoding)
  throws IOException
  {
    input(new UnsyncByteArrayInputStream(encoding));
  }


  /**
   * Construct an RSAPublicKey from an encoded input stream.  This is a constructor
   * for parsing keys from InputStreams (this actually calls the input method for streams,
   * but the implementation of the input(InputStream) this class overrides the behavior in
   * RSAKey and handles key encodings correctly.
   * @param in  an input stream containing an ASN1 Encoding of the key.
   * @throws InvalidInputException
   */
  public RSAPublicKey(InputStream in)
  throws IOException
  {
    input(in);
  }

  /**
   * Construct an RSAPublicKey from a pair of integers.
   * @param m Modulus
   * @param e Public exponent
   */
  public RSAPublicKey(BigInteger m, BigInteger e) {
    super(m, e);
  }
  
  /**
   * Initialize the RSAPublicKey from an AlgorithmIdentifier and encoded key
   * data.
   * @param a an AlgorithmIdentifier whose parameters must be null or NULL
   * @param key modulus and public exponent encoded with ASN1.
   */
  public void initialize(AlgorithmIdentifier a, ASN1Object key)
  throws AlgorithmIdentifierException, InvalidInputException {

    // Null and ASN.1 NULL parameters are both accepted; any other parameter value is rejected.
    ASN1Object o = a.getParameters();
    // We are not able to distinguish one RSA variant from another,
    // so we accept a: x.509 AlgID or PKCS#1 AlgID.  The parameters must be
    // null or NULL.
    if (o != null && !(o instanceof ASN1Null))
        throw new AlgorithmIdentifierException();
    // This must run first because it resets algID to null; assigning algID afterwards keeps the
    // caller's identifier.
    initialize(key);
    algID = a;
  }

  /**
   * Initialize the RSAPublicKey from encoded key data
   * @param key modulus and public exponent encoded with ASN1.
   */
  private void initialize(ASN1Object key)
  throws InvalidInputException {
    ASN1Sequence seq;
    
    try {
        // A non-sequence, non-integer elements or fewer than two elements all end up as
        // InvalidInputException.
        seq = (ASN1Sequence)key;
        modulus = ((ASN1Integer)seq.elementAt(0)).getValue();
        exponent = ((ASN1Integer)seq.elementAt(1)).getValue();
    } catch (ClassCastException e) {
        throw new InvalidInputException(e.toString());
    } catch (ArrayIndexOutOfBoundsException e) {
        throw new InvalidInputException(e.toString());
    }

    // Keeps the parsed sequence so getContents returns it without re-encoding.
    keyContents = seq;
    algID = null;
    // The cached SubjectPublicKeyInfo was built from the old key, so it has to be dropped.
    clearOutputCache();
  }

  /**
   * Get the algorithm associated with this key.  Unless the key was
   * initialized with an AlgorithmIdentifier, this is AlgID.rsaEncryption.
   * @return the algorithm identifier of this key.
   */
  public AlgorithmIdentifier getAlgID() {
    if (algID == null)
        algID = AlgID.rsaEncryption;
    return algID;
  }

  /**
   * Get the format of this key (X.509 always).
   * @return the String "X.509," the standard format for public keys.
   */
  public String getFormat() { return "X.509"; }

  /**
   * Get the modulus and public exponent.
   * @return an ASN1Object encoding the modulus and public exponent.
   */
  public ASN1Object getContents() { 
    // Built lazily for keys made from integers; modulus and exponent must be set by then.
    if (keyContents == null) {
        ASN1Sequence s = new ASN1Sequence();
        s.addElement(new ASN1Integer(modulus));
        s.addElement(new ASN1Integer(exponent));
        keyContents = s;
    }
    return keyContents;
  }

  /**
   * Get a flag indicating the public nature of this key (always true
   * for RSAPublicKey.
   * @return true;
   */
  public boolean isPublic() { return true; }

  public String toString() {
    return "{ modulus = " + modulus + ", exponent = " + exponent + " }";
  }

  /**
   * Also drops the cached contents and SubjectPublicKeyInfo so they are not written from erased
   * values.
   */
  public void erase() { 
    super.erase();
    keyContents = null;
    clearOutputCache();
  }

  public void finalize() {
    erase();
  }

  /**
   * Make and return a copy of this RSAPublicKey.
   * @return a copy of this RSAPublicKey.  All data is copied.
   */
  public Object clone() {
      // Each part is copied by re-parsing its encoding, so the clone shares no ASN.1 objects with
      // this key.
      RSAPublicKey k = new RSAPublicKey();

      try {
          if (algID != null)
              k.algID = new AlgorithmIdentifier(Utils.toStream(algID));
      } catch (IOException e) {
          throw new StreamableOutputException("Error writing algorithm identifier to stream");
      }

      try {
          if (keyContents != null)
              k.keyContents = new ASN1Sequence(Utils.toStream(keyContents));
      } catch (IOException e) {
          throw new StreamableOutputException("Error writing key contents to stream");
      }

      try {
          if (spki != null)
              k.spki = new ASN1Sequence(Utils.toStream(spki));
      } catch (IOException e) {
          throw new StreamableOutputException("Error writing SPKI to stream");
      }

      // Null fields stay null in the copy.
      if (modulus != null)
          k.modulus = new BigInteger(modulus.toByteArray());
      if (exponent != null)
          k.exponent = new BigInteger(exponent.toByteArray());
      return k;
  }

  public void input(InputStream in) 
      throws IOException
  {
      try {
          // Two input forms are accepted: a bare RSAPublicKey sequence (INTEGER first) or a
          // SubjectPublicKeyInfo (AlgorithmIdentifier then BIT STRING).
          ASN1Sequence s = new ASN1Sequence(in);
          if (s.size() != 2)
              throw new ASN1FormatException("Sequence has wrong number of components.");

          if (s.elementAt(0) instanceof ASN1Integer)
              initialize(s);
          else {
              // A wrong element type raises ClassCastException, which is reported as
              // InvalidInputException.
              AlgorithmIdentifier a = 
                  new AlgorithmIdentifier((ASN1Sequence)s.elementAt(0));
              byte[] v = ((ASN1BitString)s.elementAt(1)).getValue();
              initialize(a, ASN1Utils.inputASN1Object(v));
          }
      } catch (AlgorithmIdentifierException e) {
          throw new InvalidInputException(e.toString());
      } catch (ClassCastException e) {
          throw new InvalidInputException(e.toString());
      }
  }

  /**
   * Always writes the SubjectPublicKeyInfo form, even when the key was read as a bare sequence.
   */
  public void output(OutputStream out)
      throws IOException
  {
      toASN1Sequence().output(out);
  }

  public int length() {
      return toASN1Sequence().length();
  }

  private void clearOutputCache() {
      spki = null;
  }
  private ASN1Sequence toASN1Sequence() {
      if (spki == null)
          spki = CryptoUtils.subjectPublicKeyInfo(this);
      return spki;
  }

  /** implement Externalizable */
  public void writeExternal(ObjectOutput out) throws IOException {
      out.writeObject(Utils.toBytes(this));
  }

  public void readExternal(ObjectInput in) 
      throws IOException, ClassNotFoundException {
      byte[] array;
      try {
          // The stream must hold the byte array written by writeExternal; anything else is
          // reported as invalid input.
          array = (byte[])in.readObject();
      } catch (ClassCastException e) {
          throw new InvalidInputException(e);
      }

      input(new UnsyncByteArrayInputStream(array));
}
}
