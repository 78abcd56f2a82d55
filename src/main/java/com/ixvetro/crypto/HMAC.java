/*
 * Computes an HMAC over an underlying digest. The key, hashed first when it is longer than the
 * block size, is XORed into inner and outer pads. The states of the inner and outer digests after
 * they absorb those pads are saved, so init can restore them without rehashing the pads. Data goes
 * to the inner digest, and computeCurrent feeds the inner result to the outer digest and copies
 * the MAC into digestBits. A digest must be chosen, through the keyed constructor or setAlgID,
 * before a key is set, because key setup uses both digests.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 * Hash-based Message Authentication.
 */
public final class HMAC extends MessageDigest
{

    private AlgorithmIdentifier hashAlgID;
    private byte[] key;
    private int keyOff;
    private int keyLen;
    

    private byte[] ipad, opad;

    private MessageDigest iHash, oHash;

    private MDState iState, oState;

    /**
     *Supports only HMAC-MD5 and HMAC-SHA1
     */
    public HMAC()
    {
    }

    /**
     * Digest with a key
     */
    public HMAC(AlgorithmIdentifier algID, byte[] key, int keyOff, int keyLen)
	throws AlgorithmIdentifierException
    {
	this.key = key;
	this.keyOff = keyOff;
	this.keyLen = keyLen;
	iHash = MessageDigest.getInstance(algID);
	oHash = MessageDigest.getInstance(algID);
	initialize();
    }

    /**
     * Digest with a key
     */
    public HMAC(AlgorithmIdentifier algID, byte[] key)
	throws AlgorithmIdentifierException
    {
	this(algID, key, 0, key.length);
    }

    private HMAC(byte[] key, int keyOff, int keyLen)
    {
	this.key = key;
	this.keyOff = keyOff;
	this.keyLen = keyLen;
    }
    
    /**
     * Accepts only the HMAC-MD5 or HMAC-SHA identifiers and maps them to MD5 or SHA-1; any other
     * identifier throws before any field changes. Without a key, the pads and saved states stay
     * unset until setKey is called.
     */
    public void setAlgID(AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException
    {
	if (algID.getOID().equals(AlgID.hmacMD5.getOID()))
	    hashAlgID = AlgID.md5;
	else if (algID.getOID().equals(AlgID.hmacSHA.getOID()))
	    hashAlgID = AlgID.sha1;
	else 
	    throw new AlgorithmIdentifierException("Unrecognized algorithm identifier "+
						   "for HMAC: "+algID.toString());
	iHash = MessageDigest.getInstance(hashAlgID);
	oHash = MessageDigest.getInstance(hashAlgID);
	if (key == null) {
	    key = new byte[0];
	    keyOff = 0;
	    keyLen = 0;
	} else {
	    initialize();
	}
	this.algID = algID;
    }

    public AlgorithmIdentifier getAlgID()
    {
	return algID;
    }

    public void setKey (byte[] key, int keyOff, int keyLen)
    {
	this.key = key;
	this.keyOff = keyOff;
	this.keyLen = keyLen;
	initialize();
    }

    public void setKey (byte[] key)
    {
	setKey(key, 0, key.length);
    }

    public void init()
    {
	iHash.setState(iState);
	oHash.setState(oState);
	digestValid = false;
    }

    private void initialize()
    {
	int bs = iHash.blockSize();
	int dl = oHash.getDigestLength();
	
	byte[] kb;

	// A 100-byte key with a 64-byte block is replaced by its digest; shorter keys are copied as
	// they are.
	if (keyLen > bs) {
	    iHash.init();
	    iHash.update(key, keyOff, keyLen);
	    iHash.computeCurrent();
	    kb = iHash.digestBits;
	    iHash.init();
	} else {
	    kb = new byte[keyLen];
	    System.arraycopy(key, keyOff, kb, 0, keyLen);
	}
	digestBits = new byte[dl];
	
	ipad = new byte[bs];
	opad = new byte[bs];
	Utils.setArray(ipad, (byte)0x36);
	Utils.setArray(opad, (byte)0x5C);
	
	// Pad bytes past the end of the key keep 0x36 or 0x5C, which is the same as padding the key
	// with zeros.
	for (int i = 0; i < kb.length; i++) {
	    ipad[i] ^= kb[i];
	    opad[i] ^= kb[i];
	}

	iHash.init();
	oHash.init();
	iHash.update(ipad);
	iHash.computeCurrent();
	oHash.update(opad);
	oHash.computeCurrent();

	iState = (MDState)iHash.getState().clone();
	oState = (MDState)oHash.getState().clone();

	digestValid = false;
    }

    public void update(byte b)
    {
	iHash.update(b);
	digestValid = false;
    }

    public void update(byte[] b, int offset, int length)
    {
	iHash.update(b, offset, length);
	digestValid = false;
    }

    public void computeCurrent()
    {
	// don't disturb current state of iHash
	MessageDigest iHash = (MessageDigest)this.iHash.clone();
	// The clone taken above is swapped back in at the end, so updates can continue after an
	// intermediate MAC. For example, update "ab", computeCurrent, update "c", computeCurrent gives
	// the MAC of "abc".
	this.iHash.computeCurrent();
	oHash.update(this.iHash.digestBits);
	oHash.computeCurrent();
	System.arraycopy(oHash.digestBits, 0, digestBits, 0, digestBits.length);
	digestValid = true;
	this.iHash = iHash;
	// Resets the outer digest to its post-pad state for the next MAC.
	oHash.setState(oState);
    }

    public String algName()
    {
	return "HMAC-"+oHash.algName();
    }


    public int blockSize()
    {
	return iHash.blockSize();
    }

    public int getDigestLength()
    {
	return oHash.getDigestLength();
    }

    public Object clone() {
	HMAC hmac = new HMAC(key, keyOff, keyLen);
	hmac.algID = this.algID;
	hmac.hashAlgID = this.hashAlgID;
	hmac.iHash = (MessageDigest)this.iHash.clone();
	hmac.oHash = (MessageDigest)this.oHash.clone();
	// Before the first key no keyed states, pads or digest exist yet.
	if (iState != null) {
	    hmac.iState = (MDState)this.iState.clone();
	    hmac.oState = (MDState)this.oState.clone();
	    hmac.ipad = this.ipad.clone();
	    hmac.opad = this.opad.clone();
	    hmac.digestBits = this.digestBits.clone();
	}
	hmac.digestValid = this.digestValid;
	return hmac;
    }

    /**
     * HMAC state cannot be captured or restored this way; clone copies the digests, saved states
     * and pads instead.
     */
    protected MDState getState() 
    {
	return null;
    }

    protected void setState(MDState state)
    {
	throw new RuntimeException("setState not valid for HMAC class");
    }
}
