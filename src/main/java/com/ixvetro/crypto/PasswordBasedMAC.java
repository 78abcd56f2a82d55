/*
 * Computes a password-keyed MAC. setAlgID or the setters choose the salt, the one-way hash, the
 * iteration count and the HMAC algorithm. init derives a base key from the password and salt by
 * repeated hashing and keys the HMAC with it. update and computeCurrent then pass data through
 * that HMAC into the inherited digestBits. Every setter that changes an input to the key clears
 * baseKey so the next init derives it again, and the parameter setters clear algID so getAlgID
 * rebuilds the encoded parameters.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;

import java.math.BigInteger;

/**
 * Password-based keyed Message Authentication Code (MAC). A base key is
 * derived from the password and a salt by iterated hashing with a one-way
 * function, and that base key is then used as the HMAC key. Using the same
 * password, salt, iteration count and algorithms will always generate the
 * same MAC.
 */

public class PasswordBasedMAC extends MessageDigest {

  /**
   * Defaults applied by setAlgID when the identifier carries no parameters: an 8-byte random salt,
   * SHA-1 as one-way function, 1024 hash rounds and HMAC-SHA.
   */
  public final static int DEFAULT_SALT_LEN = 8;
  public final static AlgorithmIdentifier 
    DEFAULT_OWF = com.ixvetro.crypto.AlgID.sha1;
  public final static int DEFAULT_ITER_COUNT = 1024;
  public final static AlgorithmIdentifier 
    DEFAULT_MAC = com.ixvetro.crypto.AlgID.hmacSHA; 

  private byte[] salt;
  private AlgorithmIdentifier owfAlgID;
  /**
   * Total number of hash rounds: 1024 means one hash of password and salt followed by 1023
   * rehashes of the result.
   */
  private int count;
  private AlgorithmIdentifier macAlgID;

  private RandomBitsSource rbs;

  private byte[] password;
  /**
   * Cached derived key; null tells init to derive it again and rekey the HMAC.
   */
  private byte[] baseKey;
  private MessageDigest owf, mac;


  public PasswordBasedMAC () { }

  public PasswordBasedMAC (byte[] password) throws AlgorithmIdentifierException {
    this(com.ixvetro.crypto.AlgID.PasswordBasedMac, password);
  }

  public PasswordBasedMAC (AlgorithmIdentifier algID, byte[] password) 
    throws AlgorithmIdentifierException
  {
    setAlgID(algID);
    setPassword(password);
  }

  public PasswordBasedMAC (AlgorithmIdentifier algID, byte[] password, 
		 RandomBitsSource rbs) 
    throws AlgorithmIdentifierException
  {
    setRandomBitsSource(rbs);
    setAlgID(algID);
    setPassword(password);
  }    

  public void setAlgID (AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
    ASN1ObjectID oid = algID.getOID();
    if (!oid.equals(com.ixvetro.crypto.AlgID.PasswordBasedMac.getOID()))
      throw new AlgorithmIdentifierException("Invalid algorithm OID: "+oid);
    ASN1Object params = algID.getParameters();
    if (params != null && !(params instanceof ASN1Null)) { // parameters in the algID take precedence
      PBMacAlgID palgID = new PBMacAlgID(params);
      salt = palgID.getSalt();
      owfAlgID = palgID.getOwfAlgID();
      count = palgID.getCount().intValue();
      setMacAlgID(palgID.getMacAlgID());
      this.algID = palgID;
    } else { // use defaults
      // Without a random source the salt stays null, and getAlgID or genBaseKey draws one later.
      if (rbs != null) {
	salt = new byte[DEFAULT_SALT_LEN];
	rbs.randomBytes(salt);
      } else {
	salt = null;
      }
      owfAlgID = DEFAULT_OWF;
      count = DEFAULT_ITER_COUNT;
      macAlgID = DEFAULT_MAC;
      // Left null so that getAlgID builds a PBMacAlgID from these defaults on demand.
      algID = null;
    } // params
    baseKey = null;
    owf = MessageDigest.getInstance(owfAlgID);
    mac = MessageDigest.getInstance(macAlgID);
    // Sized to the MAC output because computeCurrent copies exactly this many bytes.
    digestBits = new byte[mac.getDigestLength()];
    digestValid = false;
  }

  // override super class method: generate PBMacAlgID if necessary
  public AlgorithmIdentifier getAlgID () {
    if (algID == null) {
      if ((salt == null) && (rbs != null)) {
	salt = new byte[DEFAULT_SALT_LEN];
	rbs.randomBytes(salt);	
      }
      // All four parameters are needed to encode; otherwise the bare identifier is returned and
      // algID stays null, so a later call tries again.
      if ((salt != null) && (owfAlgID != null) && (count > 0) && (macAlgID != null)) {
	try {
	  algID = new PBMacAlgID(salt, owfAlgID, BigInteger.valueOf(count), macAlgID);
	} catch (AlgorithmIdentifierException aie) {
	  throw new IllegalStateException(aie.toString());
	}
      } else {
	return com.ixvetro.crypto.AlgID.PasswordBasedMac;
      }
    }
    return algID;
  }
	

  /**
   * A null salt makes getAlgID or init draw a fresh random one.
   */
  public void setSalt (byte[] salt) {
    this.salt = salt;
    algID = null;
    baseKey = null;
    digestValid = false;
  }

  public byte[] getSalt () { return salt; }

  public void setOwfAlgID (AlgorithmIdentifier owfAlgID) throws AlgorithmIdentifierException {
    // The digest is created first, so an unsupported identifier throws before any field changes.
    owf = MessageDigest.getInstance(owfAlgID);
    this.owfAlgID = owfAlgID;
    algID = null;
    baseKey = null;
    digestValid = false;
  }

  public AlgorithmIdentifier getOwfAlgID () { return owfAlgID; }

  public void setCount (int count) {
    this.count = count;
    algID = null;
    baseKey = null;
    digestValid = false;
  }
  
  public int getCount () { return count; }

  public void setMacAlgID (AlgorithmIdentifier macAlgID) throws AlgorithmIdentifierException {
    // make sure we support this algid
    ASN1ObjectID oid = macAlgID.getOID();
    // Only HMAC-SHA and HMAC-MD5 OIDs are accepted; any other OID throws without touching the
    // current state.
    if (oid.equals(com.ixvetro.crypto.AlgID.hmacSHA.getOID()) ||
	oid.equals(com.ixvetro.crypto.AlgID.hmacMD5.getOID())) {
      this.macAlgID = macAlgID;
      mac = MessageDigest.getInstance(macAlgID);
      digestBits = new byte[mac.getDigestLength()];
      algID = null;
      baseKey = null; // the new mac must be keyed again
    } else {
      throw new AlgorithmIdentifierException("Unsupported MAC algorithm: "+oid);
    }
  }

  public AlgorithmIdentifier getMacAlgID () { return macAlgID; }
  
  public void setRandomBitsSource (RandomBitsSource rbs) { this.rbs = rbs; }

  public void setPassword (byte[] password) {
    this.password = password;
    baseKey = null;
    digestValid = false;
  }

  /**
   * Hashes the password then the salt once, then rehashes the key count-1 more times; a count of 1
   * or less leaves the single first hash. A missing salt is drawn here, falling back to the
   * default random source, so getSalt afterwards returns it.
   */
  private byte[] genBaseKey () {
    if (salt == null) {
      if (rbs == null) {
	rbs = RandomBitsSource.getDefault();
      }
      salt = new byte[DEFAULT_SALT_LEN];
      rbs.randomBytes(salt);
    }

    byte[] key = new byte[owf.getDigestLength()];
    owf.init();
    owf.update(password);
    owf.update(salt);
    owf.computeCurrent();
    System.arraycopy(owf.digestBits, 0, key, 0, owf.digestBits.length);
    for (int i=1; i < count; i++) {
      System.arraycopy(owf.computeDigest(key), 0, key, 0, owf.digestBits.length);
    }
    return key;
  }

  public void init () {
    try {
      if (owf == null)
	owf = MessageDigest.getInstance(owfAlgID);
      if (mac == null) {
	mac = MessageDigest.getInstance(macAlgID);
	digestBits = new byte[mac.getDigestLength()];
      }
    } catch (AlgorithmIdentifierException aie) {
      throw new IllegalStateException(aie.toString());
    }
    // Keying happens only when baseKey was cleared, so repeated init calls reuse the key and just
    // restart the HMAC; the cast requires the MAC digest to be an HMAC instance.
    if (baseKey == null) {
      baseKey = genBaseKey();
      // make sure we use base MAC key
      ((HMAC)mac).setKey(baseKey);
    }
    mac.init();
    digestValid = false;
  }

  public int blockSize () { return mac.blockSize(); }

  public void update (byte b) { 
    mac.update(b); 
    digestValid = false;
  }

  public void update (byte[] bArray, int off, int len) {
    mac.update(bArray, off, len);
    digestValid = false;
  }

  public void computeCurrent () {
    mac.computeCurrent();
    // Copies the HMAC result into this object's own digestBits, where MessageDigest callers read
    // it.
    System.arraycopy(mac.digestBits, 0, digestBits, 0, digestBits.length);
    digestValid = true;
  }

  // for MessageDigest level
  protected MDState getState () { return null; }
  /**
   * Saving or restoring intermediate state is not supported: getState yields null and this throws.
   */
  protected void setState (MDState state) { 
    throw new RuntimeException(
"Method setState(MDState) not valid for PasswordBasedMAC class");
  }
  
  public String algName () { return "PasswordBasedMac"; }

  public int getDigestLength () { return mac.getDigestLength(); }

  public Object clone () {
    // Copies the arrays and algorithm identifiers and clones both digests; the random source
    // object is shared with the copy.
    PasswordBasedMAC mac2 = new PasswordBasedMAC();
    mac2.digestBits = digestBits.clone();
    mac2.digestValid = digestValid;
    mac2.salt = (salt == null) ? null : salt.clone();
    mac2.owfAlgID = new AlgorithmIdentifier(owfAlgID.getOID(), owfAlgID.getParameters());
    mac2.count = count;
    mac2.macAlgID = new AlgorithmIdentifier(macAlgID.getOID(), macAlgID.getParameters());
    mac2.rbs = rbs;
    mac2.password = (password == null) ? null : password.clone();
    mac2.baseKey = (baseKey == null) ? null : baseKey.clone();
    mac2.owf = (MessageDigest)owf.clone();
    mac2.mac = (MessageDigest)mac.clone();

    return mac2;
  }

}
