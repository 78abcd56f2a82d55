package com.ixvetro.crypto;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.ObjectOutputStream;

/**
 AES is an implementation of the Rijndael block cipher algorithm.
 It supports the ECB and CBC cipher modes and uses precalculated tables
 for encryption and decryption.
*/
public final class AES extends BlockCipher
{

  private AlgorithmIdentifier algID = null;

  // cipher parameters: block words, key words, rounds
  private int nb, nk, nr;

  // extended encryption, decryption keys
  private int[] extEnKey;
  private int[] extDeKey;

  // encryption, decryption keys in byte form
  private byte[] enKeyBytes;
  private byte[] deKeyBytes;

  // temporary variables used
  private int state0, state1, state2, state3,
                 state4, state5, state6, state7,
                 temp0, temp1, temp2, temp3,
                 temp4, temp5, temp6, temp7;

  private int[] state;
  private int[] temp;

  // multiplication table
  private static int mulTab[][] = new int[256][8];

  // round constants
  private static final int RC[] = new int[30];

  // substitution tables, precalculated MixColumns for encryption and decryption
  private static final int ES[] = new int[256];
  private static final int DS[] = new int[256];
  private static final int ET_0[] = new int[256];
  private static final int ET_1[] = new int[256];
  private static final int ET_2[] = new int[256];
  private static final int ET_3[] = new int[256];
  private static final int DT_0[] = new int[256];
  private static final int DT_1[] = new int[256];
  private static final int DT_2[] = new int[256];
  private static final int DT_3[] = new int[256];
  private static final int DM_0[] = new int[256];
  private static final int DM_1[] = new int[256];
  private static final int DM_2[] = new int[256];
  private static final int DM_3[] = new int[256];

  static { initGeneric(); }

  private static void initGeneric()
  {
    initMulTab();
    initRC();
    initS();
    initET();
    initDT();
    initDM();
  }

  // initialize multiplication table
  private static void initMulTab()
  {
    int i;
    for (int j = 0; j < 256; j++)
    {
      mulTab[j][0] = j;
      for (i = 1; i < 8; i++)
        if ((mulTab[j][i-1]>>7 & 0x01) == 0)
          mulTab[j][i] = mulTab[j][i-1]<<1;
        else
          mulTab[j][i] = ((mulTab[j][i-1]<<1)^0x1b)&0xff;
    }
  }

  // initialize round constants
  private static void initRC()
  {
    // This is an instance of the round constant progression 1, 2, 4, ... 0x80, 0x1b, 0x36, each
    // value twice the last in GF(2^8). RC[0] is never written and never read, because the key
    // schedule only reads RC[i/nk] with i >= nk.
    int j = 1;
    for (int i = 2; i <= 30; i++)
    {
      RC[i-1] = Utils.bytesToWord((byte)j, 0, 0, 0);
      j = mul(2,j&0xff);
    }
  }

  /**
   * Initialize the AES ENcryption and DEcryption (ES and DS) substitution box
   * These are created by calculating the multiplicative inverse in the GF(2^8)
   * with the AES specific reduction pattern 0x11b; x^8+x^4+x^3+x+1.
   * The multiplicative inverse is calculated with the Euclidian algorithm extended
   * to include polynoms.
   *
   */
  private static void initS()
  {
    for (int i = 0; i < 256; i++)
    {
      // inv(0) returns 0, so entry 0 goes through the affine step as zero. That gives ES[0] = 0x63
      // and DS[0x63] = 0.
      int inverse = inv(i);
      int sbox = 0;
      // This is the affine transform. Each set bit of the inverse XORs in a fixed rotated mask,
      // and the result is then XORed with 0x63. Since the transform is a bijection, DS is filled
      // as the exact inverse of ES in the same pass.
      sbox = (sbox ^ ( inverse     & 0x01) * 0x1f) & 0xff;
      sbox = (sbox ^ ((inverse>>1) & 0x01) * 0x3e) & 0xff;
      sbox = (sbox ^ ((inverse>>2) & 0x01) * 0x7c) & 0xff;
      sbox = (sbox ^ ((inverse>>3) & 0x01) * 0xf8) & 0xff;
      sbox = (sbox ^ ((inverse>>4) & 0x01) * 0xf1) & 0xff;
      sbox = (sbox ^ ((inverse>>5) & 0x01) * 0xe3) & 0xff;
      sbox = (sbox ^ ((inverse>>6) & 0x01) * 0xc7) & 0xff;
      sbox = (sbox ^ ((inverse>>7) & 0x01) * 0x8f) & 0xff;
      sbox = (sbox ^ 0x63) & 0xff;
      ES[i] = sbox;
      DS[sbox] = i;
    }
  }

  /**
   * Generates a set of four integer tables used for encryption.
   * They use the AES MixColumns matrix so the Encryption operation can be performed
   * with look up tables and the SubBytes, ShiftRows and MixColums step decomposed with
   * a word length.
   */
  private static void initET()
  {
    for (int i = 0; i < 256; i ++)
    {
      // Each table entry is the S-box output times one column of MixColumns. Each ET_k is the ET_0
      // pattern rotated by k bytes, so one lookup per state byte both substitutes and mixes.
      byte b = (byte) ES[i];
      byte x = (byte) mul(ES[i],0x02);
      byte y = (byte) mul(ES[i],0x03);
      ET_0[i] = Utils.bytesToWord(x,b,b,y); // 0x02 0x01 0x01 0x03
      ET_1[i] = Utils.bytesToWord(y,x,b,b); // 0x03 0x02 0x01 0x01
      ET_2[i] = Utils.bytesToWord(b,y,x,b); // 0x01 0x03 0x02 0x01
      ET_3[i] = Utils.bytesToWord(b,b,y,x); // 0x01 0x01 0x03 0x02
    }
  }

  /**
   * Generates a set of four integer tables used for decryption.
   * They use the AES InvMixColumns matrix so the Decryption operation can be performed
   * with look up tables and the InvSubBytes, InvShiftRows and MixColums step decomposed with
   * a word length.
   */
  private static void initDT()
  {
    for (int i = 0; i < 256; i++)
    {
      // These entries combine InvSubBytes with InvMixColumns. DM below uses the same coefficients,
      // but without the S-box.
      byte a = (byte) mul(DS[i],0x0e);
      byte b = (byte) mul(DS[i],0x09);
      byte c = (byte) mul(DS[i],0x0d);
      byte d = (byte) mul(DS[i],0x0b);
      DT_0[i] = Utils.bytesToWord(a,b,c,d); // 0x0e 0x09 0x0d 0x0b
      DT_1[i] = Utils.bytesToWord(d,a,b,c); // 0x0b 0x0e 0x09 0x0d
      DT_2[i] = Utils.bytesToWord(c,d,a,b); // 0x0d 0x0b 0x0e 0x09
      DT_3[i] = Utils.bytesToWord(b,c,d,a); // 0x09 0x0d 0x0b 0x0e
    }
  }

  /**
   * Generates a set of four integer tables used for key expansion during decryption.
   * They use the AES InvMixColumns matrix.
   */
  private static void initDM()
  {
    for (int i = 0; i < 256; i++)
    {
      // No S-box is applied here because these tables only move round-key words into the form that
      // the equivalent inverse cipher needs.
      byte a = (byte) mul(i,0x0e);
      byte b = (byte) mul(i,0x09);
      byte c = (byte) mul(i,0x0d);
      byte d = (byte) mul(i,0x0b);
      DM_0[i] = Utils.bytesToWord(a,b,c,d); // 0x0e 0x09 0x0d 0x0b
      DM_1[i] = Utils.bytesToWord(d,a,b,c); // 0x0b 0x0e 0x09 0x0d
      DM_2[i] = Utils.bytesToWord(c,d,a,b); // 0x0d 0x0b 0x0e 0x09
      DM_3[i] = Utils.bytesToWord(b,c,d,a); // 0x09 0x0d 0x0b 0x0e
    }
  }

  /**
   * Creates an instance of AES in ECB mode with a 128 bit blocksize and a 128 bit key.
   *
   */

  public AES()
  {
    // This runs the same setup as AES(128), but no key is set; a key must be
    // supplied later through setKey or initialize.
    init(4,4,ECB);
  }

  /**
   * Creates an instance of AES in ECB mode with a 128 bit blocksize.
   *
   * @param <B>keySize</B> size of the key wanted in bits, must be 128, 192 or 256
   * @exception <B>IllegalArgumentException</B> thrown if <I>keySize</I> is different then 128, 192 or 256
   */

  public AES(int keySize)
  {
    if (keySize != 128 && keySize != 192 &&
        keySize != 256)
      throw new IllegalArgumentException("unknown keysize " + keySize);
    // Dividing the bit size by 32 gives key words: 128, 192 and 256 map to nk 4, 6 and 8.
    init(4,keySize/32,ECB);
  }

  /**
   * Creates an instance of AES in the desired cipher mode with a 128 bit blocksize
   * and a desired key size.
   *
   * @param <B>keySize</B> size of the key wanted in bits, must be 128, 192 or 256
   * @param <B>blockMode</B> must be either 0 (ECB) or 1 (CBC)
   * @exception <B>IllegalArgumentException</B> thrown if <I>keySize</I> is different than 128, 192 or 256
   * @exception <B>IllegalArgumentException</B> thrown if <I>blockMode</I> is not ECB or CBC
   */

  public AES(int keySize, int blockMode)
  {
    if (keySize != 128 && keySize != 192 &&
        keySize != 256)
      throw new IllegalArgumentException("unknown keysize " + keySize);

    if (blockMode != ECB && blockMode != CBC)
      throw new IllegalArgumentException("unknown blockmode " + blockMode);

    // For CBC, init also sets up an IV, reusing the current one or drawing a random
    // one, and switches padding to PKCS5.
    if (blockMode == ECB)
      init(4, keySize/32, ECB);
    else
      init(4, keySize/32, CBC);
  }

  /**
   * Creates an instance of AES configured according to the <I>algID</I>. 
   * The algorithm identifiers specify the key size and the cipher mode that is used.
   * 
   * @param <B>algID</B> an AES algorithm identifier specifying the desired key size and cipher mode
   * @exception <B>AlgorithmIdentifierException</B> thrown if <I>algID</I> is not a supported AES algorithm identifier
   */
  
  public AES(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException 
  {
    setAlgID(algID);
  }

  /**
   * Initializes this AES instance with the algorithm specified by the algorithm identifier and a key.
   * The algorithm identifier- key pairs must be supported by an instance of AES.
   * Currently implemented:
   * <UL>
   * <LI> <B>AlgID.aes128_ECB</B>
   * <LI> <B>AlgID.aes192_ECB</B>
   * <LI> <B>AlgID.aes256_ECB</B>
   * <LI> <B>AlgID.aes128_CBC</B>
   * <LI> <B>AlgID.aes192_CBC</B>
   * <LI> <B>AlgID.aes256_CBC</B>
   * </UL>
   * If the algorithm identifier carries an initialization vector, it will be used for CBC operations.
   * @param algID the algorithm identifier that specifies the algorithm name and key size and 
   * possibly an initialization vector
   * @param key the SymmetricKey that contains key material
   * @exception AlgorithmIdentifierException thrown if the algorithm identifier is not supported by AES
   * @exception InvalidKeyException thrown if the key isn't valid (this is most likely if there's a mismatch between the key and the security parameter) 
   */
  
  public void initialize(AlgorithmIdentifier algID, Key key  )
    throws AlgorithmIdentifierException, InvalidKeyException
  { 
    // A null key already fails this instanceof test, so null gets the "not an instance" message
    // and never reaches the null check below.
    if (! (key instanceof SymmetricKey))
      throw new InvalidKeyException("The key is not an instance of SymmetricKey");
    
    if (key == null)
      throw new InvalidKeyException("Key cannot be null");
    
    // The algorithm ID and key size are both checked before any state is cleared. A rejected call
    // therefore leaves the previous key and IV in place.
    validateAlgID(algID);
    validateKeySize(algID, (SymmetricKey) key);
    
    //clear any previous operation variables and contexts(field values and padding scheme)
    rbs = null;
    try 
    {
      // The IV is cleared first so that initCBC takes the random-IV branch unless the algorithm ID
      // carries an IV.
      setIV(null);
    }
    catch(CipherException re) 
    {
      throw new AlgorithmIdentifierException( re.getMessage() ); 
    }
    // init with the algorithm ID reallocates and zeroes the key arrays, so key material has to be
    // installed after it, never before.
    init(algID);          //may change the initializationvector
    super.setKey( (SymmetricKey) key);  // stores the key to be used.
    setKeyMaterial( (SymmetricKey) this.key);
    releaseOp();
    // This overrides the PKCS5 padding that initCBC set, so this overload always leaves padding at
    // NONE, even in CBC mode.
    paddingID = Padding.NONE;   
  }
  
  public void initialize(AlgorithmIdentifier algID, SymmetricKey key, Padding.ID paddingID)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
    if (key == null)
      throw new InvalidKeyException("Key cannot be null");
    
    if (paddingID == null)
      throw new CipherException("The paddingID parameter cannot be null");
    
    validateAlgID(algID);
    validateKeySize(algID, key);
    
    //clear any previous operation variables and contexts(field values and padding scheme)
    rbs = null;
    setIV(null);
    
    // The padding ID passed in is assigned after init, so it wins over the PKCS5 default that
    // initCBC sets.
    init(algID);          //may change the initializationvector
    super.setKey(key);  // stores the key to be used.
    setKeyMaterial( (SymmetricKey) this.key);
    releaseOp();
    this.paddingID = paddingID;  
  }
  
  private void validateAlgID(AlgorithmIdentifier algID) 
    throws AlgorithmIdentifierException 
  {
    // Only the OID is compared, so an identifier carrying an IV is accepted as long as its OID
    // matches.
    if ( 
        ! ( algID.getOID().equals(AlgID.aes128_ECB.getOID()) ||
            algID.getOID().equals(AlgID.aes128_CBC.getOID()) ||
            algID.getOID().equals(AlgID.aes192_ECB.getOID()) ||
            algID.getOID().equals(AlgID.aes192_CBC.getOID()) ||
            algID.getOID().equals(AlgID.aes256_ECB.getOID()) ||
            algID.getOID().equals(AlgID.aes256_CBC.getOID())
        )
       ) 
    {
      throw new AlgorithmIdentifierException("Unknown (or unsupported) AES algorithm identifier " + algID);
    }
  }
  
  private void validateKeySize(AlgorithmIdentifier algID, SymmetricKey key)
    throws InvalidKeyException 
  {
    byte[] keyBytes = key.getBytes(); 
    
    // Each OID requires an exact key length in bytes: 16, 24 or 32 for 128-, 192- and 256-bit AES.
    boolean sizeMatches = 
      (algID.getOID().equals(AlgID.aes128_ECB.getOID()) && keyBytes.length == 16) ||
      (algID.getOID().equals(AlgID.aes128_CBC.getOID()) && keyBytes.length == 16) ||
      (algID.getOID().equals(AlgID.aes192_ECB.getOID()) && keyBytes.length == 24) ||
      (algID.getOID().equals(AlgID.aes192_CBC.getOID()) && keyBytes.length == 24) ||
      (algID.getOID().equals(AlgID.aes256_ECB.getOID()) && keyBytes.length == 32) ||
      (algID.getOID().equals(AlgID.aes256_CBC.getOID()) && keyBytes.length == 32);
    
    if ( ! sizeMatches )
      throw new InvalidKeyException("Key size did not match size specified in the AlgorithmIdentifier");
  }
  
  private void init(int nb, int nk)
  {
    // nb can also be 6 or 8, which are Rijndael block sizes. However, the block methods only
    // implement nb == 4.
    if (nb != 4 && nb != 6 && nb != 8)
      throw new IllegalArgumentException("invalid Nb value "+nb);
    if (nk != 4 && nk != 6 && nk != 8)
      throw new IllegalArgumentException("invalid Nk value "+nk);

    this.nb = nb;
    this.blockSize = 4 * this.nb;
    this.nk = nk;

    // The round count follows the larger of nb and nk: 14 if either is 8, 10 for 4/4, and 12
    // otherwise. For nb=4 and nk=6 that gives 12.
    if (nb == 8 || nk == 8)
      this.nr = 14;
    else if (nb == 4 && nk == 4)
      this.nr = 10;
    else
      this.nr = 12;

    // clear previously computed keys
    if (extEnKey != null)
      Utils.setArray(extEnKey, 0);
    if (extDeKey != null)
      Utils.setArray(extDeKey, 0);  
    if (enKeyBytes != null)
      Utils.setArray(enKeyBytes, (byte)0);
    if (deKeyBytes != null)
      Utils.setArray(deKeyBytes, (byte)0);

    // provide space for new keys
    extEnKey = new int[(this.nr+1) * this.nb];
    extDeKey = new int[(this.nr+1) * this.nb];
    enKeyBytes = new byte[4 * this.nb];
    deKeyBytes = new byte[4 * this.nb];
  }
  
  // block mode 0 is ECB, 1 is CBC
  private void init(int blockMode)
  {
    if (blockMode == ECB)
      mode = ECB;
    else if (blockMode == CBC)
    {
      mode = CBC;
      initCBC(null);
    }
    else
      throw new IllegalArgumentException("invalid cipher mode "+blockMode+" for AES");
  }

  private void init(int nb, int nk, int blockMode)
  {
    init(nb, nk);
    init(blockMode);
  }

  private void init(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException
  {
    if (algID.getOID().equals(AlgID.aes128_ECB.getOID()))
      init(4,4,ECB);
    else if (algID.getOID().equals(AlgID.aes192_ECB.getOID()))
      init(4,6,ECB);
    else if (algID.getOID().equals(AlgID.aes256_ECB.getOID()))
      init(4,8,ECB);
    else if (algID.getOID().equals(AlgID.aes128_CBC.getOID()))
    {
      init(4,4);
      initCBC(CryptoUtils.getIV(algID));
    }
    else if (algID.getOID().equals(AlgID.aes192_CBC.getOID()))
    {
      init(4,6);
      initCBC(CryptoUtils.getIV(algID));
    }
    else if (algID.getOID().equals(AlgID.aes256_CBC.getOID()))
    {
      init(4,8);
      initCBC(CryptoUtils.getIV(algID));
    }
    else
      throw new AlgorithmIdentifierException(
          "Unknown (or unsupported) AES algorithm identifier " + algID);
  }
  
  private void initCBC(byte[] iv)
  {
    String failHint = null;
    // The current IV is read before setIV is called, so a reset keeps an existing IV instead of
    // replacing it.
    byte[] currentIV = getIV();

    // make sure mode, iv coherent
    mode = CBC;
    if (iv != null)
      // cbcalg specified an iv
      failHint = "couldn't set IV provided with algID";
    else if (currentIV != null)
    {
      // setting defaults: reuse any old iv
      iv = currentIV;
      failHint = "couldn't reset cipher IV";
    }
    else if (currentIV == null)
    {
      // setting defaults: use a random iv
      iv = new byte[blockSize];
      // A random IV is only drawn when neither the algorithm ID nor the cipher has one. Its length
      // is blockSize, which is 16 for nb=4.
      iv = getRBS().randomBytes(iv);
      failHint = "couldn't randomize cipher IV";
    }
    
    // set the initialization vector, overriding prior iv if present
    try { setIV(iv); } catch (CipherException ce)
    {
      throw new IllegalStateException (failHint + ":  " + ce.toString());
    }
    
    paddingID = Padding.PKCS5;
  }

  private void setKeyMaterial(SymmetricKey k)
    throws InvalidKeyException
  {
    byte[] keyBytes = k.getBytes();
    // A key length other than 16, 24 or 32 bytes is rejected below. A matching length that differs
    // from the configured nk resizes the schedule through init with nb and the new key word count.
    int keysize = keyBytes.length * 8;
    int keyWords;
    if (keysize == 128)
      keyWords = 4;
    else if (keysize == 192)
      keyWords = 6;
    else if (keysize == 256)
      keyWords = 8;
    else
      keyWords = -1;

    if (keyWords < 0)
      throw new InvalidKeyException("invalid keysize "+keysize);

    if (keyWords != this.nk)
      init(this.nb, keyWords);

    int t;
    // This loop builds the encryption schedule and, in the same pass, the decryption schedule for
    // the equivalent inverse cipher. Each word extEnKey[i] is final before extDeKey[i] is derived
    // from it.
    for (int i = 0; i < this.nb * (this.nr + 1); )
    {
      if (i < this.nk)
      {
        extEnKey[i] = Utils.bytesToWord(keyBytes[4*i], keyBytes[4*i+1],
            keyBytes[4*i+2], keyBytes[4*i+3]);
      }
      else
      {
        // For i at or beyond nk, word i is word i-nk XOR a transform of word i-1.
        t = extEnKey[i-1];
        if ((i % this.nk) == 0)
        {
          // rotate the word, substitute its bytes and add the round constant
          int k0 = (byte) (t >> 24) & 0xff;
          int k1 = ((byte) t & 0xff) << 8;
          int k2 = ((byte) (t >> 8) & 0xff) << 16;
          int k3 = ((byte) (t >> 16) & 0xff) << 24;
          // RC is indexed by i/nk, so AES-128 uses RC[1] through RC[10], and AES-256 at i=56 would
          // use RC[7].
          t = subByte(k0 | k1 | k2 | k3) ^ RC[i/nk];
        }

        else if (nk > 6 && i % nk == 4)
          t = subByte(t);

        extEnKey[i] = extEnKey[i-this.nk] ^ t;
      }

      // inverse MixColumn matrix only needed for inner rounds,
      // the first and the last round keys are used unchanged
      if (i >= this.nb && i < this.nb * this.nr)
      {
        byte[] w = Utils.wordToBytes(extEnKey[i]);
        extDeKey[i] = DM_0[w[0] & 0xff] ^
                      DM_1[w[1] & 0xff] ^
                      DM_2[w[2] & 0xff] ^
                      DM_3[w[3] & 0xff];
      }
      else
      {
        extDeKey[i] = extEnKey[i];
      }
      i++;
    }

    // precalculate keys for (de)/encryption
    // for encryption key is the last round,
    // for decryption key [0..Nb]
    Utils.wordsToBytes(extEnKey, this.nr * this.nb, enKeyBytes, 0, this.nb);
    Utils.wordsToBytes(extDeKey, 0, deKeyBytes, 0, this.nb);
  }


  /**
   * decryptBlock decrypts one block 
   *
   * @param in a byte array containing the ciphertext
   * @param inOff starting offset of the part to be decrypted
   * @param out byte array to store the plaintext
   * @exception CipherException thrown if the block algorithm fails
   */
  protected void decryptBlock(byte[] in, int inOff, byte[] out, int outOff)
    throws CipherException
  {
    // Only 128-bit blocks are implemented, and other sizes fail at block time rather than at
    // construction. erase() sets nb to 0, so after erase this reaches the final branch.
    if (nb == 4)
      decrypt128(in, inOff, out, outOff);
    else if (nb == 6)
      throw new CipherException("not implemented for blocksize 192");

    else if (nb == 8)
      throw new CipherException("not implemented for blocksize 256");

    else
      throw new CipherException("invalid blocksize " + nb);
  }

  /**
   * encryptBlock encrypts one block
   *
   * @param in a byte array containing the plaintext
   * @param inOff starting offset of the part to be encrypted
   * @param out byte array to store the ciphertext
   * @exception CipherException thrown if the block algorithm fails
   */
  protected void encryptBlock(byte[] in, int inOff, byte[] out, int outOff)
    throws CipherException
  {
    if (nb == 4)
      encrypt128(in, inOff, out, outOff);
    else if (nb == 6)
      throw new CipherException("not implemented for blocksize 192");

    else if (nb == 8)
      throw new CipherException("not implemented for blocksize 256");

    else
      throw new CipherException("invalid blocking parameter " + nb);
  }

  /**
   * Returns "AES-" followed by the key size in bits.
   *
   * @return String Cipher name (for example "AES-128")
   */
  public String algName() {
    // nk is 0 after erase(), which gives "AES-0".
    return "AES-" + (nk*32);
  }

  /**
   * Provides an AES algorithm identifier which can be used to specify the block cipher method (mode) and the key
   * size for this cipher.
   * If an iv is used, the iv is configured as the algorithm identifier's initialization vector. 
   * @return AES algorithm identifier specifying the cipher mode  and key size of the cipher
   */
  public AlgorithmIdentifier getAlgID()
  {
    // This returns null for any state not listed, including after erase(). setAlgID relies on that
    // null to force a full re-init.
    if ( nb == 4 )
    {
      if ( mode == ECB )
      {
      
        if ( nk == 4 ) 
          return AlgID.aes128_ECB;
        else if ( nk == 6 )
          return  AlgID.aes192_ECB;
        else if ( nk == 8 )
          return  AlgID.aes256_ECB;
      }
      else if ( mode == CBC )
      {
        if ( nk == 4 ) 
          return new CBCAlgorithmIdentifier( AlgID.aes128_CBC, getIV());
        else if ( nk == 6 )
          return  new CBCAlgorithmIdentifier(AlgID.aes192_CBC, getIV());
        else if ( nk == 8 )
          return  new CBCAlgorithmIdentifier(AlgID.aes256_CBC, getIV());
      }
    }

    return null;
  }

  /**
   * Returns AES keysize in bytes.
   *
   * @return int keysize
   */
  public int getKeySize()
  {
    return 4 * this.nk;
  }

  /**
   * Clears internal variables (keys, states and more).
   */
  public void erase() {
    super.erase();
    
    // nb is 0 from here on, so any later encrypt or decrypt throws a CipherException until init
    // runs again.
    nb = this.nr = this.nk = 0;

    blockSize = 0;


    Utils.setArray(this.extEnKey, 0);
    Utils.setArray(this.extDeKey, 0);
    Utils.setArray(this.enKeyBytes, (byte)0);
    Utils.setArray(this.deKeyBytes, (byte)0);

    this.state7 = this.state6 = this.state5 = this.state4 = this.state3 =
    this.state2 = this.state1 = this.state0 = this.temp7 = this.temp6 =
    this.temp5 = this.temp4 = this.temp3 = this.temp2 = this.temp1 =
    this.temp0 = 0;

    if(traceOS != null) 
    {
      traceOS = null;
    }
  }

  /**
   * Provides a string representation of this AES object.
   * 
   * @return a string representation of this AES object.
   */
  public String toString() 
  {
    return algName();
  }

    

  public void setAlgID(AlgorithmIdentifier algID) 
    throws AlgorithmIdentifierException
  { 
    AlgorithmIdentifier currentAlgID = getAlgID(); 

    //if not configured yet or not the same cipher oid, then we need to setup the cipher
    if ( currentAlgID == null || ! currentAlgID.getOID().equals( algID.getOID()) )
    {
      init(algID); 
    }
    //we must be the same algorithm and mode
    else
    {
      byte[] currentIV = CryptoUtils.getIV(currentAlgID);
      byte[] newIV = CryptoUtils.getIV(algID);

      //at least one IV is present
      if ( !(currentIV == null && newIV == null) ) 
      {
        //exclusive disjunction, one null, one non-null
        if ( !(currentIV != null && newIV != null) ) 
        {
          //we'll setup the cipher again 
          init(algID);
        }
        else 
        {
          //now we know both are non-null, use Utils.areEqual()
          //if different, we'll setup cipher again
          if (! Utils.areEqual(currentIV, newIV) )
            init(algID);
        }
      }
      else 
      {
        //no IVs on either side: a CBC identifier gets a default IV
        if ( algID.getOID().equals(AlgID.aes128_CBC.getOID()) ||
             algID.getOID().equals(AlgID.aes192_CBC.getOID()) ||
             algID.getOID().equals(AlgID.aes256_CBC.getOID()) ) 
        {
          initCBC(null);
        }
        
      }
    }

    // A key already set is kept: init cleared the key schedule, so it is built again from the key,
    // whose length then sets the key size as in setKey.
    if (key != null)
    {
      try { setKeyMaterial( (SymmetricKey) key); } catch (InvalidKeyException ike)
      {
        throw new AlgorithmIdentifierException( ike.getMessage() );
      }
    }

    // Any cached operation and the chaining block are reset, so the next call starts from the IV.
    releaseOp();
    resetLastCipherBlock();

  }

  
  public void setKey(SymmetricKey key)
    throws InvalidKeyException
  {
    // setKeyMaterial reads this.key, the field the superclass just set, rather than the argument.
    // This keeps the schedule in line with what the base class stores.
    super.setKey(key);  // sets this.key = key;
    setKeyMaterial( (SymmetricKey) this.key);
    releaseOp();
    resetLastCipherBlock();
  }
  
  public void setEncryptionKey(Key key)
    throws InvalidKeyException
  {
    super.setEncryptionKey(key);  // sets this.key = key;
    setKeyMaterial( (SymmetricKey) this.key);
    releaseOp();
    resetLastCipherBlock();
  }
  
  public void setDecryptionKey(Key key)
    throws InvalidKeyException
  {
    super.setDecryptionKey(key);  // sets this.key = key;
    setKeyMaterial( (SymmetricKey) this.key);
    releaseOp();
    resetLastCipherBlock();
  }
  
  public void setMode(int mode)
  {
    // When the mode does not change, the IV and padding are left alone, but the operation and
    // chaining state are still reset. Switching to CBC sets PKCS5 padding and may draw a fresh
    // random IV.
    if (mode != getMode())
    {
      if (mode == ECB)
        this.mode = ECB;
      else if (mode == CBC)
        init(CBC);
      else
        throw new IllegalArgumentException("The value, "+mode+", is not recognized " +
            "as a valid block mode");
    }
    releaseOp();
    resetLastCipherBlock();
  }
  
  /**
   * Encrypt a single block.
   */
  public void encryptOp(byte[] input, int in_offset,
      byte[] output, int out_offset) throws CipherException
  {
    assertEncryption();
    if (nb == 4)
      encrypt128(input, in_offset, output, out_offset);
    else if (nb == 6)
      throw new CipherException("not implemented for blocksize 192");
    else if (nb == 8)
      throw new CipherException("not implemented for blocksize 256");
    else
      throw new CipherException("invalid blocking parameter " + nb);
  }

  private void encrypt128(byte[] input, int in_offset,
      byte[] output, int out_offset)
  {
    // state[0..3] = input XOR encryptionKey
    state0 = Utils.bytesToWord(input[in_offset], input[in_offset+1],
                                input[in_offset+2], input[in_offset+3])
             ^extEnKey[0];
    state1 = Utils.bytesToWord(input[in_offset+4], input[in_offset+5],
                                input[in_offset+6], input[in_offset+7])
             ^extEnKey[1];
    state2 = Utils.bytesToWord(input[in_offset+8], input[in_offset+9],
                                input[in_offset+10],input[in_offset+11])
             ^extEnKey[2];
    state3 = Utils.bytesToWord(input[in_offset+12],input[in_offset+13],
                                input[in_offset+14],input[in_offset+15])
             ^extEnKey[3];

    // The loop runs nr-1 full rounds, 9 for AES-128. The last round has no MixColumns, so it is
    // done separately below.
    for (int i = 1; i < this.nr; i ++)
    {
      int temp0 = state0;
      int temp1 = state1;
      int temp2 = state2;
      int temp3 = state3;

      // ET[0..3] contain the MixColumn matrix for encryption,
      // ET includes the SubByte substitution
      // see initET, initGeneric for details
      state0 = ET_0[(temp0>>>24)&0xff] ^ ET_1[(temp1>>>16)&0xff] ^
               ET_2[(temp2>>> 8)&0xff] ^ ET_3[ temp3     &0xff] ^
               extEnKey[i*4];    // add roundkey

      state1 = ET_0[(temp1>>>24)&0xff] ^ ET_1[(temp2>>>16)&0xff] ^
               ET_2[(temp3>>> 8)&0xff] ^ ET_3[ temp0     &0xff] ^
               extEnKey[i*4+1];  // add roundkey

      state2 = ET_0[(temp2>>>24)&0xff] ^ ET_1[(temp3>>>16)&0xff] ^
               ET_2[(temp0>>> 8)&0xff] ^ ET_3[ temp1     &0xff] ^
               extEnKey[i*4+2];  // add roundkey

      state3 = ET_0[(temp3>>>24)&0xff] ^ ET_1[(temp0>>>16)&0xff] ^
               ET_2[(temp1>>> 8)&0xff] ^ ET_3[ temp2     &0xff] ^
               extEnKey[i*4+3];  // add roundkey

      // Each inner round's state is written to the stream only when one has been attached through
      // setIVTraceOS. An I/O failure aborts the block with an unchecked exception.
      if(traceOS != null) 
      {
        try 
        {
          traceOS.writeObject( new int[] {state0, state1, state2, state3} );
        }
        catch (java.io.IOException e) 
        {
          throw new RuntimeException( "iv trace mode broken:  " + e);
        }
      }
    }

    // final round: SubByte, ShiftRow and addRoundKey with precompiled enKeyBytes
    output[out_offset + 0] = (byte) (ES[(state0 >>> 24) & 0xff] ^ enKeyBytes[0]);
    output[out_offset + 1] = (byte) (ES[(state1 >>> 16) & 0xff] ^ enKeyBytes[1]);
    output[out_offset + 2] = (byte) (ES[(state2 >>>  8) & 0xff] ^ enKeyBytes[2]);
    output[out_offset + 3] = (byte) (ES[ state3         & 0xff] ^ enKeyBytes[3]);
    output[out_offset + 4] = (byte) (ES[(state1 >>> 24) & 0xff] ^ enKeyBytes[4]);
    output[out_offset + 5] = (byte) (ES[(state2 >>> 16) & 0xff] ^ enKeyBytes[5]);
    output[out_offset + 6] = (byte) (ES[(state3 >>>  8) & 0xff] ^ enKeyBytes[6]);
    output[out_offset + 7] = (byte) (ES[ state0         & 0xff] ^ enKeyBytes[7]);
    output[out_offset + 8] = (byte) (ES[(state2 >>> 24) & 0xff] ^ enKeyBytes[8]);
    output[out_offset + 9] = (byte) (ES[(state3 >>> 16) & 0xff] ^ enKeyBytes[9]);
    output[out_offset + 10]= (byte) (ES[(state0 >>>  8) & 0xff] ^ enKeyBytes[10]);
    output[out_offset + 11]= (byte) (ES[ state1         & 0xff] ^ enKeyBytes[11]);
    output[out_offset + 12]= (byte) (ES[(state3 >>> 24) & 0xff] ^ enKeyBytes[12]);
    output[out_offset + 13]= (byte) (ES[(state0 >>> 16) & 0xff] ^ enKeyBytes[13]);
    output[out_offset + 14]= (byte) (ES[(state1 >>>  8) & 0xff] ^ enKeyBytes[14]);
    output[out_offset + 15]= (byte) (ES[ state2         & 0xff] ^ enKeyBytes[15]);
  }

  /**
   * Decrypt one block.
   */
  public void decryptOp(byte[] input, int in_offset,
      byte[] output, int out_offset) throws CipherException
  {
    assertDecryption();
    if (nb == 4)
      decrypt128(input, in_offset, output, out_offset);
    else if (nb == 6)
      throw new CipherException("not implemented for blocksize 192");
    else if (nb == 8)
      throw new CipherException("not implemented for blocksize 256");
    else
      throw new CipherException("invalid blocksize " + nb);
  }

  private void decrypt128(byte[] input, int in_offset,
      byte[] output, int out_offset)
  {
                   // load input, add the last round key
    state0 = Utils.bytesToWord(input[in_offset], input[in_offset+1],
                                input[in_offset+2], input[in_offset+3])
             ^extDeKey[4*nr];
    state1 = Utils.bytesToWord(input[in_offset+4], input[in_offset+5],
                                input[in_offset+6], input[in_offset+7])
             ^extDeKey[4*nr+1];
    state2 = Utils.bytesToWord(input[in_offset+8], input[in_offset+9],
                                input[in_offset+10],input[in_offset+11])
             ^extDeKey[4*nr+2];
    state3 = Utils.bytesToWord(input[in_offset+12],input[in_offset+13],
                                input[in_offset+14],input[in_offset+15])
             ^extDeKey[4*nr+3];

    // Rounds nr-1 down to 1 use extDeKey words that already have InvMixColumns applied, which is
    // what lets DT be followed directly by the key XOR.
    for (int i = nr-1; i >0; i--) // nr - 1 inner rounds
    {
      temp0 = state0;
      temp1 = state1;
      temp2 = state2;
      temp3 = state3;

      // DT[0..3] contain the inverse MixColumn matrix for decryption,
      // DT includes the InvSubByte substitution
      // see initDT, initGeneric for details
      state0 = DT_0[(temp0>>>24)&0xff] ^ DT_1[(temp3>>>16)&0xff] ^
               DT_2[(temp2>> 8) &0xff] ^ DT_3[ temp1     &0xff] ^
               extDeKey[i*4];

      state1 = DT_0[(temp1>>>24)&0xff] ^ DT_1[(temp0>>>16)&0xff] ^
               DT_2[(temp3>> 8) &0xff] ^ DT_3[ temp2     &0xff] ^
               extDeKey[i*4+1];

      state2 = DT_0[(temp2>>>24)&0xff] ^ DT_1[(temp1>>>16)&0xff] ^
               DT_2[(temp0>> 8) &0xff] ^ DT_3[ temp3     &0xff] ^
               extDeKey[i*4+2];

      state3 = DT_0[(temp3>>>24)&0xff] ^ DT_1[(temp2>>>16)&0xff] ^
               DT_2[(temp1>> 8) &0xff] ^ DT_3[ temp0     &0xff] ^
               extDeKey[i*4+3];

      if(traceOS != null) 
      {
        try 
        {
          traceOS.writeObject( new int[] {state0, state1, state2, state3} );
        }
        catch (java.io.IOException e) 
        {
          throw new RuntimeException( "iv trace mode broken:  " + e);
        }
      }
    }

    //InvSubByte and addRoundKey with precompiled deKeyBytes
    output[out_offset+0] = (byte)(DS[(state0>>>24)&0xff]^deKeyBytes[ 0]);
    output[out_offset+1] = (byte)(DS[(state3>>>16)&0xff]^deKeyBytes[ 1]);
    output[out_offset+2] = (byte)(DS[(state2>> 8)&0xff ]^deKeyBytes[ 2]);
    output[out_offset+3] = (byte)(DS[ state1     &0xff ]^deKeyBytes[ 3]);
    output[out_offset+4] = (byte)(DS[(state1>>>24)&0xff]^deKeyBytes[ 4]);
    output[out_offset+5] = (byte)(DS[(state0>>>16)&0xff]^deKeyBytes[ 5]);
    output[out_offset+6] = (byte)(DS[(state3>> 8)&0xff ]^deKeyBytes[ 6]);
    output[out_offset+7] = (byte)(DS[ state2     &0xff ]^deKeyBytes[ 7]);
    output[out_offset+8] = (byte)(DS[(state2>>>24)&0xff]^deKeyBytes[ 8]);
    output[out_offset+9] = (byte)(DS[(state1>>>16)&0xff]^deKeyBytes[ 9]);
    output[out_offset+10]= (byte)(DS[(state0>> 8)&0xff ]^deKeyBytes[10]);
    output[out_offset+11]= (byte)(DS[ state3     &0xff ]^deKeyBytes[11]);
    output[out_offset+12]= (byte)(DS[(state3>>>24)&0xff]^deKeyBytes[12]);
    output[out_offset+13]= (byte)(DS[(state2>>>16)&0xff]^deKeyBytes[13]);
    output[out_offset+14]= (byte)(DS[(state1>> 8)&0xff ]^deKeyBytes[14]);
    output[out_offset+15]= (byte)(DS[ state0     &0xff ]^deKeyBytes[15]);
  }


  // multiply two polynoms; inputs and outputs are 8-bit-ints,
  // operation is executed modulo AES irriduceable polynom
  // x^8+x^4+x^3+x+1
  private static int mul(int a, int b)
  {
    // b must be 0..255 and a is used as a row index, so it must also be 0..255. For example,
    // mul(0x57, 0x13) XORs rows 0, 1 and 4 of mulTab[0x57].
    int n = 0;
    for (int m = 0; m < 8; m++)
      if (((b >> m) & 0x01) != 0)
        n = n ^ mulTab[a][m];

    return n;
  }

  // get degree of polynom
  private static int degP(int p)
  {
    // degP(0) returns -1, since the loop never runs.
    int m = 0;

    while ((p >> m) != 0)
      m++;

    return (m-1);
  }

  // divide two polynoms
  private static int divP(int p1, int p2)
  {
    int deg1 = 0;
    int deg2 = 0;
    int r1 = p1;
    int r2 = 0;

    while (true)
    {
      deg1 = degP(r1);
      deg2 = degP(p2);
      // This is long division over GF(2): subtraction is XOR, and the quotient bit deg1-deg2 is
      // set on each step. It stops once the remainder's degree falls below the divisor's degree,
      // including a zero remainder at -1. p2 must be nonzero, or the loop never ends.
      if ((deg1 - deg2) >= 0)
      {
        r2 = r2 ^ (1 << (deg1-deg2));
        r1 = r1 ^ (p2 << (deg1-deg2));
      }
      else
        break;
    }

    return r2;
  }

  // multiply two polynoms
  private static int mulP(int p1, int p2)
  {
    // This is a carry-less product with no reduction, so the result can exceed 8 bits. inv() only
    // ever compares it against a remainder.
    int n = 0;
    for (int m = 0; m <= degP(p2); m++)
      if (((p2 >> m) & 0x01) != 0)
        n = n ^ (p1 << m);
    return n;
  }

  // calculate inverse of polynom (extended Euclidian algorithm modulo 0x11b)
  private static int inv(int a)
  {
    // 283 is 0x11b, the modulus. The loop keeps the Bezout coefficient of a, so when the remainder
    // reaches 0, t0 holds a's inverse. For example, inv(1) is 1.
    int r0 = 283;
    if (a == 0)
      return 0;

    int t1 = 1;
    int t0 = 0;
    while (a != 0)
    {
      int q = divP(r0, a);
      int r = r0 ^ mulP(a, q);
      int t = t0 ^ mulP(t1, q);
      r0 = a;
      a = r;
      t0 = t1;
      t1 = t;
    }
    return t0;
  }

  /**
   * Substitutes each of the four bytes of the integer with the
   * corresponding entry of the encryption S-box.
   */
  private static int subByte(int k)
  {
    byte t0 = (byte) (k>>24);
    byte t1 = (byte) (k>>16);
    byte t2 = (byte) (k>>8);
    byte t3 = (byte) (k);

    byte r0 = (byte) ES[t0&0xff];
    byte r1 = (byte) ES[t1&0xff];
    byte r2 = (byte) ES[t2&0xff];
    byte r3 = (byte) ES[t3&0xff];

    return ((r0 & 0xff) << 24 |
            (r1 & 0xff) << 16 |
            (r2 & 0xff) << 8 |
            (r3 & 0xff));
  }

  // Takes a four byte word and returns the data in
  // a rotated order. The integer arrives as t3 t2 t1 t0 and leaves as
  // t2 t1 t0 t3
  private static int rotByte(int k)
  {
    // Bytes a,b,c,d become b,c,d,a, which is the same left rotation done inline in setKeyMaterial.
    byte[] rd = Utils.wordToBytes(k);
    return (Utils.bytesToWord(rd[1],rd[2],rd[3],rd[0]));
  }

  ///////////////////////////////////////
  /////// IV trace mode hooks ///////////
  ///////////////////////////////////////

  private ObjectOutputStream traceOS = null;
  
  /**
   * Passing null turns tracing off. erase() also drops the stream.
   */
  void setIVTraceOS(ObjectOutputStream os) {
    traceOS = os;
  }

}
