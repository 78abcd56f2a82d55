package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

/** 
 * Represents a PKCS#8 encrypted private key: a <code>PrivateKey</code>
 * wrapped as a PrivateKeyInfo and encrypted with <code>PKCS#5</code>.
 * The encoding consists of the PKCS#5 algorithm identifier followed by
 * the encrypted key as an octet string.
 *
 */
 
public class PrivateKeyPKCS8 implements ASN1Object, PrivateKey, Externalizable {
  /**
   * key is the plain key, encKey its encrypted bytes, and contents the cached encoding built from
   * encKey. Any change of key or PKCS5 settings clears contents. encKey is cleared only when key
   * is present to encrypt again.
   */
  private PKCS5 pkcs5;
  private byte[] encKey;
  private PrivateKey key;
  private ASN1Sequence contents;
  /**
   * Kept so clone can give its copy's PKCS5 the same source.
   */
  private RandomBitsSource rbs;


  /**
   * Creates an empty container with a default <code>PKCS#5</code> object.
   */
  public PrivateKeyPKCS8() {
    // rbs stays null here, and clone passes that null on to the copy's PKCS5.
    pkcs5 = new PKCS5();
  }

  /**
   * Creates a container for <code>PrivateKey</code> that uses <code>PKCS#5</code>
   * to encode the key with the specified mode and a random bits source.
   * Use <code>setPassword</code> to set the password.
   * Note: With this form of the constructor, the private key must be specified
   * via <code>setKey</code> before this object can be used. 
   * Otherwise an <code>IllegalStateException</code> will be raised.
   *
   * @param mode the encryption mode to be used.
   * @param rbs the random bits source to use in generating the salt value for <code>PKCS#5</code>.
   * @see PKCS5
   * @see #setPassword
   * @see #setKey
   */
  public PrivateKeyPKCS8(int mode, RandomBitsSource rbs) {
    super();
    pkcs5 = new PKCS5(mode, rbs);
    this.rbs = rbs;
  }

  /**
   * Creates a container for <code>PrivateKey</code> that uses <code>PKCS#5</code>
   * to encode the key with the specified mode and the default random bits source.
   * Use <code>setPassword</code> to set the password.
   * Note: With this form of the constructor, the private key must be specified
   * via <code>setKey</code> before this object can be used. 
   * Otherwise an <code>IllegalStateException</code> will be raised.
   *
   * @param mode the encryption mode to be used
   * @see PKCS5
   * @see #setPassword
   * @see #setKey
   */
  public PrivateKeyPKCS8(int mode) {
    this(mode, RandomBitsSource.getDefault());
  }

  /**
   * Creates a container for <code>PrivateKey</code> with the specified key,
   * that uses <code>PKCS#5</code>
   * to encode the values with mode 3 and the given random bits 
   * source.
   * @param key the private key to protect
   * @see PKCS5
   * @see #setPassword
   */
  public PrivateKeyPKCS8(PrivateKey key, RandomBitsSource rbs) {
    this(key, 3, rbs);
  }

  /**
   * Creates a container for <code>PrivateKey</code> with the specified key,
   * that uses <code>PKCS#5</code>
   * to encode the values with mode 3 and the default random bits 
   * source.
   * @param key the private key to protect
   * @see PKCS5
   * @see #setPassword
   */
  public PrivateKeyPKCS8(PrivateKey key) {
    this(key, RandomBitsSource.getDefault());
  }

  /**
   * Creates a container for <code>PrivateKey</code> with the specified key,
   * that uses <code>PKCS#5</code>
   * to encode the values with the given mode and random bits 
   * source.
   * @param key the private key to protect
   * @see PKCS5
   * @see #setPassword
   */
  public PrivateKeyPKCS8(PrivateKey key, int mode, RandomBitsSource rbs) {
    this(mode, rbs);
    this.key = key;
  }

  /**
   * Creates a container for <code>PrivateKey</code> with the specified key,
   * that uses <code>PKCS#5</code>
   * to encode the values with the given mode and the default random bits 
   * source.
   * @param key the private key to protect
   * @see PKCS5
   * @see #setPassword
   */
  public PrivateKeyPKCS8(PrivateKey key, int mode) {
    this(key, mode, RandomBitsSource.getDefault());
  }

  /**
   * Creates a container for <code>PrivateKey</code> with the specified key and 
   * password, that uses <code>PKCS#5</code>
   * to encode the values with mode 3 and the given 
   * random bits 
   * source.
   * @param password string to use to wrap private key
   * @param key the private key to protect
   *
   * @see PKCS5
   */
  public PrivateKeyPKCS8(String password, PrivateKey key, RandomBitsSource rbs) {
    this(key, password, 3, rbs);
  }

  /**
   * Creates a container for <code>PrivateKey</code> with the specified key and 
   * password, that uses <code>PKCS#5</code>
   * to encode the values with mode 3 and the default random bits 
   * source.
   * @param password string to use to wrap private key
   * @param key the private key to protect
   *
   * @see PKCS5
   */
  public PrivateKeyPKCS8(String password, PrivateKey key) {
    this(password, key, RandomBitsSource.getDefault());
  }

  /**
   * Creates a container for <code>PrivateKey</code> with the specified key and 
   * password, that uses <code>PKCS#5</code>
   * to encode the values with the specified mode and the given random bits 
   * source.
   * @param key the private key to protect
   * @param password string to use to wrap private key
   * @param mode the mode to use for the PKCS#5
   * @param rbs the random bits source
   * @see PKCS5
   * @see #setPassword
   */
  public PrivateKeyPKCS8(PrivateKey key, String password, 
			 int mode, RandomBitsSource rbs) {
    this(key, mode, rbs);
    setPassword(password);
  }


  /**
   * Creates a container for <code>PrivateKey</code> with the specified key and 
   * password, that uses <code>PKCS#5</code>
   * to encode the values with the specified mode and the default random bits 
   * source.
   * @param key the private key to protect
   * @param password string to use to wrap private key
   * @param mode the mode to use for the PKCS#5
   * @see PKCS5
   * @see #setPassword
   */
  public PrivateKeyPKCS8(PrivateKey key, String password, int mode) {
    this(key, password, mode, RandomBitsSource.getDefault());
  }

  /**
   * Reads the encoded structure from the given input stream and
   * decrypts it with the given password.
   * @param password string used to wrap the private key
   * @see #setPassword
   */
  public PrivateKeyPKCS8(String password, InputStream sopIn)
    throws IOException 
  {
    // The password is set before input so the key is decrypted and checked during construction.
    pkcs5 = new PKCS5();
    pkcs5.setPassword(password);
    input(sopIn);
  }


  public PrivateKeyPKCS8(InputStream sopIn) 
    throws IOException 
  {
    // Without a password, the key stays encrypted until setPassword is followed by getKey.
    pkcs5 = new PKCS5();
    input(sopIn);
  }

  public PrivateKeyPKCS8(ASN1Sequence seq) 
    throws IOException 
  {
    this(Utils.toStream(seq));
  }


  /**
   * Reads in the encoded structure from
   * the given file.
   * @param password string used to wrap the private key
   * @param file the file containing the encoded structure.
   * @exception FileNotFoundException the specified file could not be found
   * @exception IOException an I/O exception has occurred.
   *
   **/
  public PrivateKeyPKCS8(String password, File file) 
    throws IOException, FileNotFoundException 
  {
    pkcs5 = new PKCS5();
    pkcs5.setPassword(password);
    // The stream is closed in finally, even when decoding or decryption fails.
    FileInputStream in = new FileInputStream(file);
    try {
      input(in);
    } finally {
      in.close();
    }
  }

  /**
   * Reads in the encoded structure from
   * an ASN1Sequence.
   * @param password string used to wrap the private key
   * @param seq the ASN1Sequence containing the encoded structure.
   * @exception IOException an I/O exception has occurred.
   *
   **/
  public PrivateKeyPKCS8(String password, ASN1Sequence seq) 
    throws IOException 
  {
    this(password, Utils.toStream(seq));
  }

  /**
   * Reads the encoded structure from the given input stream. If a password
   * is set, the private key is decrypted immediately.
   * @param sopIn the input stream to read from.
   */
  public void input(InputStream sopIn) 
    throws IOException 
  {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(sopIn);
    // Reading follows the encoding order: the PKCS5 algorithm identifier first, then the encrypted
    // key as an octet string.
    pkcs5.inputAlgID(seq);
    encKey = ASN1OctetString.inputValue(seq);
    seq.terminate();
    // A plain key or cached encoding from earlier content belongs to the previous encKey and is
    // dropped.
    key = null;
    contents = null;
    if (pkcs5.getPassword() != null) {
      try {
	getKey(); // decrypt it early and make sure it's valid
      } catch (IllegalStateException ise) {
	// This way a wrong password or an undecodable key makes input fail, instead of failing at a
	// later getKey.
	throw new InvalidInputException(ise.toString());
      }
    }
  }

  public void input(ASN1Sequence seq) throws IOException {
    input(Utils.toStream(seq));
  }

  /**
   * This method outputs the encoded form of this
   * structure to the specified output stream.
   * @param sopOut the output stream where the encoded form is to be output.
   * @exception IOException if <code>sopOut</code> throws an I/O exception while writing.
   */
  public void output(OutputStream sopOut)
    throws IOException
  {
    try {
      outputASN1().output(sopOut);
    } catch (StreamableOutputException soe) {
      throw new IOException(soe.toString());
    }
  }

  /**
   * The encoding is built once and cached in contents. output, length, getEncoded and getContents
   * all share it.
   */
  private ASN1Sequence outputASN1() throws StreamableOutputException {
    if (contents == null) {
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(pkcs5.outputAlgIDASN1());
      try {
	seq.addElement(new ASN1OctetString(getEncryptedKey()));
      } catch (CipherException ce) {
	// Callers only expect StreamableOutputException, so CipherException is converted.
	throw new StreamableOutputException(ce.toString());
      }
      contents = seq;
    }
    return contents;
  }

  /**
   * Returns the encoded length of this object.
   * @return the encoded length in bytes.
   */
  public int length() {
    // This needs either key or encKey; with neither, getEncryptedKey throws IllegalStateException.
    return outputASN1().length();
  }

  private byte[] getEncryptedKey () throws CipherException {
    // The key is encrypted at most once under the lock and kept until a setter clears encKey.
    if (encKey == null) {
      synchronized (this) {
	if (encKey == null) {
	  if (key != null) {
	    // The PrivateKeyInfo form is what gets encrypted, and getKey reads it back with
	    // CryptoUtils.inputPrivateKey.
	    encKey = pkcs5.encrypt(Utils.toBytes(CryptoUtils.privateKeyInfo(key)));
	  } else {
	    throw new IllegalStateException("Private key not found for encryption");
	  }
	}
      }
    }
    return encKey;
  }

  /**
   * Sets the password used for the PKCS#5 encryption.
   *
   * @param password the password
   */
  public void setPassword(String password) {
    pkcs5.setPassword(password);
    // With a decrypted key, encKey is dropped so output encrypts again under the new password.
    // With only a read-in encKey, it is kept, and the new password is the one used to decrypt it.
    if (key != null) {
      encKey = null;
    }
    contents = null;
  }

  /**
   * Set the mode of the cipher to be used for the PKCS#5.
   * @param mode the cipher mode to be used.
   * @exception IllegalStateException if a key read in encrypted cannot be decrypted first.
   * @see PKCS5
   */
  public void setMode(int mode) {
    // Decrypting before the mode changes means a missing or wrong password throws
    // IllegalStateException while the settings are still untouched.
    if (key == null && encKey != null)
      getKey(); // decrypt with the former settings, so that output encrypts again
    pkcs5.setMode(mode);
    if (key != null) {
      encKey = null;
    }
    contents = null;
  }

  /**
   * Returns the mode of the cipher to be used for the PKCS#5.
   * @return the mode.
   * @see PKCS5
   */
  public int getMode() {return pkcs5.getMode();}

  /**
   * Set the count to be used for the PKCS#5. 
   * @param count the count.
   * @exception IllegalStateException if a key read in encrypted cannot be decrypted first.
   * @see PKCS5
   */
  public void setCount(int count) {
    // The order and failure behaviour are the same as in setMode.
    if (key == null && encKey != null)
      getKey(); // decrypt with the former settings, so that output encrypts again
    pkcs5.setCount(count);
    if (key != null) {
      encKey = null;
    }
    contents = null;
  }
  
  /**
   * Sets the salt to be used for the PKCS#5. 
   * @param salt the salt.
   * @exception IllegalStateException if a key read in encrypted cannot be decrypted first.
   * @see PKCS5
   */
  public void setSalt(byte[] salt) {
    // The order and failure behaviour are the same as in setMode.
    if (key == null && encKey != null)
      getKey(); // decrypt with the former settings, so that output encrypts again
    pkcs5.setSalt(salt);
    if (key != null) {
      encKey = null;
    }
    contents = null;
  }

  /**
   * Get the <code>PrivateKey</code> stored in this object.
   * @return the key in this object
   */
  public PrivateKey getKey() {
    if (key == null) {
      synchronized (this) {
	if (key == null) {
	  try {
	    if (encKey != null) {
	      // A wrong password surfaces as CipherException or IOException. Both are rethrown as
	      // IllegalStateException, so getKey declares no checked exception.
	      byte[] bytes = pkcs5.decrypt(encKey);
	      key = CryptoUtils.inputPrivateKey(
					  new UnsyncByteArrayInputStream(bytes));
	    } else {
	      throw new IllegalStateException("Encrypted private key not found");
	    }
	  } catch (CipherException ce) {
	    throw new IllegalStateException(ce.toString());
	  } catch (IOException ioe) {
	    throw new IllegalStateException(ioe.toString());
	  }
	}
      }
    }
    return key;
  }

  public void setKey(PrivateKey key) {
    this.key = key;
    // encKey and contents belong to the previous key and would otherwise be output in place of the
    // new one.
    encKey = null;
    contents = null;
  }

  public String toString() {
    return "pkcs5 = {"+pkcs5+"}, key = {"+key+"}";
  }

  // implement PrivateKey methods.
  public AlgorithmIdentifier getAlgID() {
    // Returns null instead of throwing when the key cannot be decrypted, for example before a
    // password is set. getAlgorithm, getBitLength and getFormat do the same with null or 0.
    try {
      return getKey().getAlgID();
    } catch (RuntimeException re) {
      return null;
    }
  }

  public ASN1Object getContents() {
    return outputASN1();
  }
    
  /**
   * Method for initializing this object with data from the algorithm
   * identifier and contents parts of a PrivateKeyInfo structure. 
   * If no key is set yet, the class implementing the PrivateKey
   * interface is looked up through the OIDManager "privateKey" mapping
   * for this AlgID's OID.
   * 
   * @param algID of <code>AlgorithmIdentifier</code> for which this class has 
   * knowledge of.
   * @param contents an <code>ASN1Object</code> that must be of the type of
   * <code>PrivateKey</code> this class has knowledge of.
   * @exception AlgorithmIdentifierException if the specified algorithm
   * is a not supported. 
   * @exception InvalidInputException if the input algorithmID or 
   * contents are invalid.
   */
  public void initialize(AlgorithmIdentifier algID, ASN1Object contents) 
    throws InvalidInputException, AlgorithmIdentifierException 
  {
    if (key == null) {

      Class keyClass = OIDManager.getOIDManager().getMapping(algID.getOID(), 
							     "privateKey");
      if (keyClass != null) {
	try {
	  // A local variable is used so the field is set only after initialize succeeds. A failure
	  // leaves this object without a key.
	  PrivateKey key = (PrivateKey)keyClass.newInstance();
	  key.initialize(algID, contents);
	  this.key = key;
	} catch (IllegalAccessException iae) {
	  throw new AlgorithmIdentifierException("Unable to instantiate "+keyClass+": "+iae.toString());
	} catch (InstantiationException ie) {
	  throw new AlgorithmIdentifierException("Unable to instantiate "+
			     keyClass+": "+ie.toString());
	} catch (ClassCastException cce) {
	  // Raised by the cast when the mapped class does not implement PrivateKey.
	  throw new AlgorithmIdentifierException("Class does not implement PrivateKey.");
	}
      } else {
	throw new AlgorithmIdentifierException(
					       "Unrecognized algorithm OID "+
					       algID.getOID());

      }
    } else {
      // When a key already exists, the data is loaded into that key in place, whatever its class.
      key.initialize(algID, contents);
    }
    // The key changed, so its encryption and encoding must be rebuilt.
    encKey = null;
    this.contents = null;
  }

  /**
   * Implement clone so that there is a true copy of the data in this object.
   * @return a cloned copy of the data in this object.
   */
  public Object clone() {
    // PKCS5 settings are rebuilt rather than shared, so changing the copy leaves this object
    // alone. contents is not copied and is rebuilt on demand.
    PrivateKeyPKCS8 newKey = new PrivateKeyPKCS8();
    if (key != null) {
      newKey.key = (PrivateKey)key.clone();
    }
    if (encKey != null) {
      newKey.encKey = encKey.clone();
    }
    if (pkcs5 != null) {
      newKey.pkcs5 = new PKCS5(pkcs5.getMode(), rbs);
      newKey.pkcs5.setCount(pkcs5.getCount());
      if (pkcs5.getSalt() != null) {
	newKey.pkcs5.setSalt(pkcs5.getSalt().clone());
      }
      newKey.pkcs5.setPassword(pkcs5.getPassword());
    } else {
      newKey.pkcs5 = null;
    }
    newKey.rbs = rbs;
    return newKey;
  }

  /**
   * Erases the contents of the key.
   */
  public void erase() {
    if (key != null) {
      key.erase();
      key = null;
    }
    // After erase, pkcs5 is null, so methods that use it, such as setPassword and output, can no
    // longer be called.
    pkcs5 = null;
    encKey = null;
    contents = null;
    rbs = null;
  }

  // part of Key interface.
  public String getAlgorithm() {
    try {
      return getKey().getAlgorithm();
    } catch (RuntimeException re) {
      return null;
    }
  }

  // part of Key interface.
  public int getBitLength() {
    try {
      return getKey().getBitLength();
    } catch (RuntimeException re) {
      return 0;
    }
  }

  // part of Key interface.
  public byte[] getEncoded() {
    return Utils.toBytes(outputASN1());
  }

  // part of Key interface.
  public String getFormat() {
    try {
      return getKey().getFormat();
    } catch (RuntimeException re) {
      return null;
    }
  }

  /**
   * Write this object to an <code>ObjectOutput</code> stream.
   * @param out the <code>ObjectOutput</code> to write data to
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // The whole encoding is written as one byte array, which needs the same state as output.
    out.writeObject(Utils.toBytes(this));
  }

  /**
   * Read this object from an <code>ObjectInput</code> stream.
   * @param in the <code>ObjectInput</code> to read in data from
   */
  public void readExternal(ObjectInput in) throws IOException, 
					   ClassNotFoundException {
    byte[] bytes;
    try {
      bytes = (byte[])in.readObject();
    } catch (ClassCastException cce) {
      // An object that is not a byte array is reported as invalid input rather than as a
      // ClassCastException.
      throw new InvalidInputException(cce);
    }
    // This instance comes from the no-argument constructor, so the key stays encrypted unless that
    // PKCS5 already has a password.
    input(new UnsyncByteArrayInputStream(bytes));
  }

}
