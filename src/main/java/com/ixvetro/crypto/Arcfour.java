package com.ixvetro.crypto;

/**
 * Implementation of the Arcfour cipher.
 */
public final class Arcfour extends Cipher {
	public Arcfour() {
		super();
		cipherStateInit();
	}
	
	public void initialize(AlgorithmIdentifier algID, Key key) throws AlgorithmIdentifierException, InvalidKeyException {
		// A null key fails this instanceof test first, so the null check below is never reached.
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException("The key is not an instance of SymmetricKey");

		if (key == null)
			throw new InvalidKeyException("Key cannot be null");

		// Only the object ID is compared; the parameters are ignored.
		if (!algID.getOID().equals(AlgID.RC4.getOID()))
			throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier for Arcfour");
		
		super.setKey((SymmetricKey)key);
		// The state is reset before the key schedule because scheduling permutes the current state
		// instead of starting fresh.
		cipherStateInit();
		setKeyMaterial((SymmetricKey)this.key);
		releaseOp();
	}
	
	public void initialize(SymmetricKey key) throws InvalidKeyException {
		
		if (key == null)
			throw new InvalidKeyException("Key cannot be null");

		super.setKey(key);
		cipherStateInit();
		setKeyMaterial((SymmetricKey)this.key);
		releaseOp();
	}
	
	/**
	 * Sets the state to the identity permutation 0..255 and sets both indices to 0; the array is
	 * allocated once and reused.
	 */
	private void cipherStateInit() {
		int i;
		
		if (state == null)
			state = new int[NUM];
		
		for (i = 0; i < NUM; i++) {
			state[i] = i;
		}
		
		x = 0;
		y = 0;
	}
	
	private void setKeyMaterial(SymmetricKey key) {
		byte[]	sk;
		int		i, j, k, temp;

		i = 0;
		k = 0;
		sk = key.getBytes();
		
		// Each of the 256 passes swaps state[j] with state[k] and wraps the key index, so a 5-byte
		// key is used bytes 0..4 repeatedly. An empty key array would make the modulo divide by
		// zero.
		for (j = 0; j < NUM; j++) {
			/* k+=state[j]+key[i]; */
			k = ((sk[i] & 0xff) + state[j] + k) & 0xff;
			temp = state[j];
			state[j] = state[k];
			state[k] = temp;
			i++;
			i %= sk.length;
		}
	}
	
	/**
	 * Arcfour encrypts! Because we're a stream cipher encryption and decryption are the same.
	 */
	public byte[] decrypt(byte[] a, int start, int length, boolean removePadding) throws CipherException {
		// The padding flag is ignored; the output is always exactly length bytes.
		byte[] bytes = new byte[length];
		decrypt(a, start, length, bytes, 0);
		return bytes;
	}
	
	/**
	 * Arcfour encrypts! Because we're a stream cipher encryption and decryption are the same.
	 */
	public void decrypt(byte[] src, int srcOffset, int srcLength, byte[] dest, int destOffset)
	throws CipherException {
		assertDecryption();
		
		int i;
		int counter;		/* end of the input range */
		int xv, yv;			/* state values at x and y */
		
		counter = srcOffset + srcLength;
		
		/* run through, xoring 'values' into the input */
		for (i = srcOffset; i < counter; i++) {
			/* x++; */
			x = (x + 1) & 0xff;
			xv = state[x];
			
			/* y+=state[x]; */
			y = (y + xv) & 0xff;
			yv = state[y];
			
			/* swap (x,y) values */
			state[x] = yv;
			state[y] = xv;
			
			/* xor input with value at state[state[x]+state[y]] */
			dest[destOffset++] = (byte)(	state[(xv + yv) & 0xff] ^
							src[i]);
		}
	}
	
	/**
	 * Arcfour encrypts! Because we're a stream cipher encryption and decryption are the same.
	 */
	public byte[] encrypt(byte[] a, int start, int length, boolean addPadding) throws CipherException {
		// The padding flag is ignored; the output is always exactly length bytes.
		byte[] bytes = new byte[length];
		encrypt(a, start, length, bytes, 0);
		return bytes;
	}

	/**
	 * Arcfour encrypts! Because we're a stream cipher encryption and decryption are the same.
	 */
	public void encrypt(byte[] src, int srcOffset, int srcLength, byte[] dest, int destOffset)
	throws CipherException {
		assertEncryption();
		
		int		i;						/* counter for for loop */
		int		counter;			/* end of the input range */
		int		xv, yv;	/* state values at x and y */
		
		counter = srcOffset + srcLength;
		
		/* run through, xoring 'values' into the input */
		for (i = srcOffset; i < counter; i++) {
			/* x++; */
			x = (x + 1) & 0xff;
			xv = state[x];
			
			/* y+=state[x]; */
			y = (y + xv) & 0xff;
			yv = state[y];
			
			/* swap (x,y) values */
			state[x] = yv;
			state[y] = xv;
			
			/* xor input with value at state[state[x]+state[y]] */
			dest[destOffset++] = (byte)(	state[(xv + yv) & 0xff] ^
							src[i]);
		}
	}

	/**
	 * @see Cipher#erase
	 */
	public void erase() {
		/* erase state values by putting hard-coded values in there */
		cipherStateInit();
		// After the state reset, both the operation state and the key are cleared.
		releaseOp();
		eraseKeys();
	}
	
	/**
	 * Returns the name of the algorithm.
	 */
	public String algName() { return algorithmName; }
	
	/**
	 * Returns the algorithm id that uniquely identifies the Arcfour algorithm and its parameters.
	 */
	public AlgorithmIdentifier getAlgID()
	{ return (AlgorithmIdentifier)AlgID.RC4.clone(); }
	
	public final int getBlockSize() { return blockSize(); }
	
	/**
	 * The same step as the loop in encrypt and decrypt, one byte at a time, so the byte and array
	 * forms share one keystream.
	 */
	private byte performArcfourOperation(byte a) {
		x = (x + 1) & 0xff;
		int i = state[x];
		y = (y + i) & 0xff;
		int j = state[y];
		state[x] = j;
		state[y] = i;
		return (byte) (state[(i + j) & 0xff] ^ a);
	}
	
	/**
	 * As a stream cipher it handles one byte at a time, so no padding is ever needed.
	 */
	public final int blockSize() { return 1; }

	public void decryptOp(byte[] in, int inOffset, byte[] out, int outOffset)
	throws CipherException {
		assertDecryption();
		
		out[outOffset] = performArcfourOperation(in[inOffset]);
	}
	
	public void encryptOp(byte[] in, int inOffset, byte[] out, int outOffset)
	throws CipherException {
		assertEncryption();
		
		out[outOffset] = performArcfourOperation(in[inOffset]);
	}
	
	/**
	 * Any change of algorithm, key, mode, padding or IV restarts the keystream from the key
	 * schedule, so repeating the same setup reproduces the same keystream.
	 */
	public void setAlgID(AlgorithmIdentifier a) throws AlgorithmIdentifierException {
		if (!a.getOID().equals(AlgID.RC4.getOID()))
			throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier for Arcfour");
		cipherStateInit();
		
		// With no key yet the state stays the identity permutation.
		if (key != null)
			setKeyMaterial((SymmetricKey)key);
		
		releaseOp();
	}
	
	public void setKey(SymmetricKey key) throws InvalidKeyException {
		super.setKey(key);
		cipherStateInit();
		setKeyMaterial((SymmetricKey)this.key);
		releaseOp();
	}
	
	/**
	 * @see Cipher#setEncryptionKey
	 */
	public void setEncryptionKey(Key key) throws InvalidKeyException {
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException("Key must be an instance of a SymmetricKey to be used with the " +
					"Arcfour cipher");

		super.setEncryptionKey(key);
		cipherStateInit();
		setKeyMaterial((SymmetricKey)this.key);
		releaseOp();
	}
	
	/**
	 * @see Cipher#setDecryptionKey
	 */
	public void setDecryptionKey(Key key) throws InvalidKeyException {
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException("Key must be an instance of a SymmetricKey to be used with the " +
					"Arcfour cipher");
		super.setDecryptionKey(key);
		cipherStateInit();
		setKeyMaterial((SymmetricKey)this.key);
		releaseOp();
	}
	
	/**
	 * @see Cipher#setMode
	 */
	public void setMode(int mode) {
		super.setMode(mode);
		cipherStateInit();
		// With no key yet the state stays the identity permutation, as in setAlgID.
		if (key != null)
			setKeyMaterial((SymmetricKey)key);
		releaseOp();
	}
	
	/**
	 * @see Cipher#setPadding
	 */
	public void setPadding(int paddingIndicator) {
		super.setPadding(paddingIndicator);
		cipherStateInit();
		if (key != null)
			setKeyMaterial((SymmetricKey)key);
		releaseOp();
	}
	
	/**
	 * Arcfour uses no initialization vector; the given bytes are ignored and
	 * the cipher state is reset from the current key.
	 */
	public void setIV(byte[] iv) throws CipherException {
		cipherStateInit();
		if (key != null)
			setKeyMaterial((SymmetricKey)key);
		releaseOp();
	}
	
	private int x, y;
	private int[] state;
	
	private static final String algorithmName = "Arcfour";
	/**
	 * Indices are masked with 0xff, which only keeps them in range while this stays 256.
	 */
	private static final int NUM = 256;
}
