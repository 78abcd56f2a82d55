package com.ixvetro.crypto;

/**
 * This class defines a null cipher, which
 * shuffles data from input to output without change.
 * For a general description of the structure of an object
 * of class Cipher, see <a href="package-summary.html#cipher">Cipher</a>.
 *
 * <p>
 * NullCipher differs from other Cipher classes in some key ways:
 * <ul>
 * <li><code>initialize()</code> only sets the key; the AlgorithmIdentifier is ignored.
 * <li>Calling <code>setAlgID()</code> on a NullCipher will generate an
 * <code>AlgorithmIdentifierException</code>.
 * <li><code>getAlgID()</code> returns null.
 * </ul>
 *
 */
public final class NullCipher extends Cipher {

  /**
   * Set the key for the cipher.  The AlgorithmIdentifier is disregarded.
   *
   * @see Cipher#initialize
   */
  public void initialize (AlgorithmIdentifier algID, Key key)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
      /* Erase the old key */
      super.erase ();

      // Stores a clone rather than the caller's key object. A null key is accepted and stored as
      // null.
      if (key != null)
        this.key = (Key)key.clone ();
      else
        this.key = null;

      // Both directions use the same key because data passes through unchanged.
      encryptionKey = this.key;
      decryptionKey = this.key;

      releaseOp ();
      rbs = null;
  }

  public String algName() {
    return ("NullCipher");
  }

  public void setAlgID (AlgorithmIdentifier id) throws AlgorithmIdentifierException {
    throw (new AlgorithmIdentifierException ("Method 'setAlgID' not valid for NullCipher"));
  }

  public AlgorithmIdentifier getAlgID() {
    return (null);
  }

  /**
   * Always returns a new array holding the input range; lastBlock has no effect.
   */
  public byte[] encrypt (byte[] what, int start, int length, boolean lastBlock) throws CipherException {
    assertEncryption ();
    byte[] ret = new byte[length];
    System.arraycopy (what, start, ret, 0, length);
    return ret;
  }

  /**
   * Writes into the caller's buffer. The output must have room for length bytes from outstart.
   */
  public void encrypt (byte[] what, int start, int length, byte[] output, int outstart) throws CipherException {
    assertEncryption ();
    System.arraycopy (what, start, output, outstart, length);
  }

  /**
   * Moves exactly one byte, matching the block size of 1.
   */
  public void encryptOp (byte[] clear, int cstart, byte[] enc, int estart) throws CipherException {
    assertEncryption ();
    enc[estart] = clear[cstart];
  }

  public byte[] decrypt (byte[] what, int start, int length, boolean lastBlock) throws CipherException {
    assertDecryption ();
    byte[] ret = new byte[length];
    System.arraycopy (what, start, ret, 0, length);
    return ret;
  }

  public void decrypt (byte[] what, int start, int length, byte[] output, int outstart) throws CipherException {
    assertDecryption ();
    System.arraycopy (what, start, output, outstart, length);
  }

  public void decryptOp (byte[] enc, int estart, byte[] cltxt, int cstart) throws CipherException {
    assertDecryption ();
    cltxt[cstart] = enc[estart];
  }

  public void erase() {
    super.erase ();
  }

  /**
   * One-byte blocks, so any length is accepted with no padding.
   */
  public int blockSize() {
    return (1);
  }

  public int getBlockSize() {
    return (1);
  }
}
