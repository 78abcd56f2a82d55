package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Supports calculation of Message Digests  
 * such as MD5 and SHA-1.
 *
 * <p>
 * You instantiate a MessageDigest object by
 * calling the static getInstance() method with a given AlgorithmIdentifier.
 * Use the <code>setAlgID()</code> method 
 * to set the algorithm identifier to a specific value.
 * <code>getAlgID()</code> returns the algorithm identifier
 * currently set for this Message Digest.
 *
 * <p>
 * Call <code>init()</code> to reset the digest.
 * You can then incrementally update the digest
 * by repeatedly calling <code>update()</code>.
 *
 * <p>
 * <code>computeCurrent()</code> computes the digest
 * based on the data you have given to the MessageDigest.
 * Calling <code>getDigestBits()</code> returns the last computed digest.
 *
 * <p>
 * <code>computeDigest()</code> resets the digest, feeds it the given
 * input and returns the result in a single call:
 * <pre>
 * byte[] cleartext = new byte[] { 'a', 'b', 'c' };
 * MessageDigest md = MessageDigest.getInstance( AlgID.md5 );
 * byte[] digest = md.computeDigest( cleartext );
 * </pre>
 *
 * @see AlgorithmIdentifier
 */
public abstract class MessageDigest implements Cloneable {

  protected MessageDigest () {
  }

  /**
   * Set the algorithm identifier.
   */
  public void setAlgID (AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException
  {
    this.algID = algID;
  }

  protected AlgorithmIdentifier algID;

  /**
   * Return the algorithm identifier.
   */
  public abstract AlgorithmIdentifier getAlgID();

  /**
   * The block size of the algorithm.
   */
  public abstract int blockSize();

  /**
   * The class is found through the OIDManager "messageDigest" mapping and needs an accessible
   * no-argument constructor. A mapped class that is not a MessageDigest is reported as an
   * AlgorithmIdentifierException.
   */
  public static MessageDigest getInstance (AlgorithmIdentifier id)
    throws AlgorithmIdentifierException
  {
    Class c = null;
    MessageDigest d = null;

    c = OIDManager.getOIDManager().getMapping (id.getOID(), "messageDigest");
    if (c == null) { // can't find algorithm
      throw new AlgorithmIdentifierException ("No class found for " + id.getOID());
    }
    try {
      d = (MessageDigest)c.newInstance ();
    } catch (IllegalAccessException e) {
      throw new AlgorithmIdentifierException
	("Unable to instantiate " + c + ":" + e.toString ());
    } catch (InstantiationException ee) {
      throw new AlgorithmIdentifierException
	("Unable to instantiate " + c + ":" + ee.toString ());
    } catch (ClassCastException e) {
      throw new AlgorithmIdentifierException ("Class does not implement Message Digest.");
    }

    // The caller's identifier becomes this digest's algID.
    d.setAlgID (id);
    return (d);
  }

  /**
   * Set values to default values in the digest.
   */
  public abstract void init();

  /**
   * Update the digest.
   */
  public abstract void update (byte input);

  /**
   * A boolean is fed as the single byte 1 or 0.
   */
  public void update (boolean input) {
    if (input) update ((byte)1);
    else update ((byte)0);
  }

  public void update (short input) {
    update (Utils.shortToBytes (input));
  }
  /**
   * MGF1 feeds its block counter through here, so changing this encoding changes every mask it
   * generates.
   */
  public void update (int input) {
    update (Utils.wordToBytes (input));
  }
  public void update (long input) {
    update (Utils.longToBytes (input));
  }

  /**
   * Update the digest with the specified bits.  
   */
  public void update (byte[] input, int offset, int len) {
    // Feeds one byte at a time through update(byte). An offset or len outside the array ends in an
    // index exception partway through, after earlier bytes were already fed.
    for (int i = offset; i < offset + len; i++) {
      update (input[i]);
    }
  }

  /**
   * Update the digest with the specified bits.  
   */
  public void update (byte[] input) {
    update (input, 0, input.length);
  }

  /**
   * Update the digest with the specified shorts.  
   */
  public void update (short[] input) {
    // Two bytes per short; the int and long forms below use 4 and 8, so 3 ints become 12 bytes.
    byte[] buf = new byte[ input.length << 1 ];
    Utils.shortsToBytes (input, buf);
    update (buf);
  }

  /**
   * Update the digest with the specified integers.  
   */
  public void update (int[] input) {
    byte[] buf = new byte[ input.length << 2 ];
    Utils.wordsToBytes (input, buf);
    update (buf);
  }

  /**
   * Update the digest with the specified long integers.  
   */
  public void update (long[] input) {
    byte[] buf = new byte[ input.length << 3 ];
    Utils.longsToBytes (input, buf);
    update (buf);
  }

  /**
   * Update the digest with the Unicode bytes of a string.  
   */
  public void update (String input) {
    update (Utils.unicodeToBytes (input));
  }

  /**
   * Update the digest with the ASCII bytes of a string.  
   */
  public void updateASCII (String input) {
    byte b[];
    try {
      // Characters outside ASCII are replaced by String.getBytes, not rejected. The checked
      // encoding exception is rethrown unchecked, so callers need not declare it.
      b = input.getBytes ("ASCII");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException (e.toString ());
    }
    update (b);
  }

  /**
   * Update the digest with everything read from a stream.  
   */
  public void update (InputStream in) throws IOException {
    int bread = 0;
    byte[] buf = new byte[4096];

    // Reads to end of stream and feeds only the bytes each read returned. The stream is not
    // closed.
    while ((bread = in.read (buf)) != -1) {
      update (buf, 0, bread);
    }
  }

  /**
   * Compute the digest based on the data you have provided so far.
   */
  public abstract void computeCurrent();

  public byte[] digestBits;

  public boolean digestValid;

 /**
   * Return the last-computed digest bits.  */
  public byte[] getDigestBits () {
    // Returns a copy so callers cannot alter the stored digest.
    return digestBits.clone ();
  }

  /**
   * Compute the digest of the specified bits.  Returns the digest.
   */
  public byte[] computeDigest (byte[] bits) {
    // Resets first, so anything fed before this call is discarded.
    init();
    update (bits);
    computeCurrent();
    return (getDigestBits ());
  }

  /**
   * Compute the digest of the specified bits.  Returns the digest.
   */
  public byte[] computeDigest (Streamable bits) throws IOException {
    return (computeDigest (Utils.toBytes (bits)));
  }

  /**
   * Compare two digests.
   */
  public static boolean isEqual (byte[] d1, byte[] d2) {
    return (Utils.areEqual (d1, d2));
  }

  /**
   * Compare two digests.
   */
  public boolean isEqual (byte[] d) {
    // Compares against the last computed digest, not against new input.
    return (Utils.areEqual (digestBits, d));
  }

  /**
   * The name of the algorithm.
   */
  public abstract String algName();

  /**
   * The length of the digest, in bytes.
   */
  public abstract int getDigestLength();

  public String toString() {
    // The hex value is shown only when digestValid is set.
    return (algName() + ((digestValid == true)?
                         (" " + Utils.toHexString (digestBits)) : ""));
  }

  /**
   * Clone this object.
   */
  public abstract Object clone();
  
  protected abstract MDState getState ();
  protected abstract void setState (MDState state);

  /**
   * Define a container for the state of a Message Digest. 
   */
  public abstract class MDState {
  
    protected MDState () {
    }
  
    public abstract void init ();
    public abstract Object clone ();
    public abstract void copyTo (MDState state);
  }
}
