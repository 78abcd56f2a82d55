package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.math.Prime;

import java.math.BigInteger;

/** DSAKeyPairGenerator implements key pair generation for the DSA algorithm.
*/

public class DSAKeyPairGenerator extends KeyPairGenerator {
	private DSAParams params;
private AlgorithmIdentifier keyAlgID = AlgID.dsa;

public void setAlgID (AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
// Only the two DSA identifiers are accepted. Any other throws before keyAlgID or params change.
if (algID.equals(AlgID.dsa) || algID.equals(AlgID.dsaOld)) keyAlgID = algID;
else throw new AlgorithmIdentifierException("Unknown DSA key algorithm identifier");
ASN1Object obj = algID.getParameters();
// An absent or ASN.1 NULL parameter field keeps the current params. Any other object is cast to
// DSAParams, so a different type throws ClassCastException.
if (obj != null && obj.getClass() != ASN1Null.class) {
params = (DSAParams) obj;
}
}

/** Initialization for DSA key pair generation.
    Key sizes 512, 768 and 1024 use precomputed parameters; other sizes
    generate new parameters.
*/
	public void initialize(int keySize, RandomBitsSource rbs) {
		// Sizes 512, 768 and 1024 reuse the shared static sets. Any other size runs the full prime
		// search in generateParameters.
		initialize(getParameters(keySize, rbs), rbs);
	}
/** Initializes the key pair generator according to the given
    parameters.  */
	public void initialize(DSAParams params, RandomBitsSource rbs) {
		// This replaces any params taken from setAlgID.
		this.params = params;
		setRandomBitsSource(rbs);
	}
	public KeyPair generateKeyPair() {
		BigInteger p = params.getP();
		BigInteger q = params.getQ();
		BigInteger g = params.getG();
		// generate private key 
		BigInteger one = BigInteger.valueOf(1);
		int qLength = q.bitLength();
		// If no source was set, the default source is used.
		if (rbs == null) rbs = RandomBitsSource.getDefault();
		BigInteger x;
		// Draws are rejected until 1 < x < q, so x ends in [2, q-1]. Drawing qLength bits keeps
		// the rejection rate below one half.
		do {
			x = rbs.randomBigInteger(qLength);
		} while (x.compareTo(one) <= 0 || x.compareTo(q) >= 0);
		
		// generate public key
		BigInteger y = g.modPow(x, p);
		// Both keys hold the same DSAParams instance.
		DSAPublicKey pub = new DSAPublicKey(y, params);
		DSAPrivateKey priv = new DSAPrivateKey(x, params);
// Both keys carry the identifier chosen in setAlgID, which defaults to AlgID.dsa.
pub.setKeyAlgOID(keyAlgID.getOID());
priv.setKeyAlgOID(keyAlgID.getOID());
		return new KeyPair(pub, priv);
	}

	public String getAlgorithm() { return "DSA"; }

	public static DSAParams getParameters(int keySize, RandomBitsSource rbs) {
		if (keySize == 512)
			return params512;
		if (keySize == 768)
			return params768;
		if (keySize == 1024)
			return params1024;
		return generateParameters(keySize, rbs);
	}
	public static DSAParams generateParameters(int keySize, RandomBitsSource rbs) {
		return generateParameters(keySize, null, rbs);
	}
/** Generates parameters from a 20-byte seed. If no valid seed is given,
    random seeds are used. */
	public static DSAParams generateParameters(int keySize, byte[] seedIn, RandomBitsSource rbs) {
		if (rbs == null) rbs = RandomBitsSource.getDefault();
		// seed keeps the value that produced q and is returned in DSAParams. tmp is the working
		// copy that gets incremented.
		byte[] seed = new byte[20];
		byte[] tmp = new byte[20];
		boolean hasSeed = false;
 // try to generate parameters p and q
		if (seedIn != null && seedIn.length == 20) {
			System.arraycopy(seedIn, 0, seed, 0, 20);
			hasSeed = true;
		}
		// For keySize 1024, n = 1023 / 160 = 6 and b = 63. W is then 20 * 7 = 140 bytes (1120
		// bits), and mask keeps the low 1023 of them.
		int n = (keySize - 1) / 160; // number of 160-bit blocks beyond the first
		int b = (keySize - 1) % 160; // b in step 9
		BigInteger p = null;
		BigInteger q;
		int counter;
		BigInteger e;
		BigInteger one = BigInteger.valueOf(1);
		BigInteger b2 = one.shiftLeft(keySize - 1); // 2^(L-1)
		BigInteger mask = b2.subtract(one); // 2^(L-1) - 1
		byte[] U = new byte[20]; // result of Step 3
		byte[] W = new byte[20*(n+1)]; // result of Step 7

		MessageDigest sha = null;

		try {
			// If no SHA-1 implementation is found, the error surfaces as an unchecked exception.
			sha = MessageDigest.getInstance(AlgID.sha_1);
		} catch (AlgorithmIdentifierException ex) {
			throw new RuntimeException("SHA1 class not found. " + ex.toString());
		}

		// The loop runs until q and a matching p are both prime. A supplied seed is used for the
		// first attempt only.
		for (;;) {
			// Step 1: get a new seed if we don't have one.
			if (hasSeed) hasSeed = false;
			else rbs.randomBytes(seed);

			// Step 2: hash the seed
			System.arraycopy(seed, 0, tmp, 0, 20);

			sha.init();
			sha.update(tmp);
			sha.computeCurrent();
			// U must be copied out because the digest buffer is overwritten by the next hash.
			System.arraycopy(sha.digestBits, 0, U, 0, 20);

			// Step 3: seed = (seed + 1) mod 2^160
sloop:
			for (int i = 19; i >= 0; --i) {
				// This adds one to tmp as a 160-bit big-endian number. The carry moves left while
				// a byte wraps to zero, and an all-0xff value wraps to all zeros.
				tmp[i] = (byte)((tmp[i] & 0xff) + 1);
				if (tmp[i] != 0) break sloop;
			}

			// Step 4: hash the incremented seed
			sha.init();
			sha.update(tmp);
			sha.computeCurrent();

			// Step 5: compute XOR of U and V
			for (int i = 0; i < 20; ++i)
				U[i] ^= sha.digestBits[i];

			// Step 6: force high bit and low bit to 1, set q.
			U[0] |= 0x80;
			// The top bit makes q exactly 160 bits long, and the low bit makes it odd.
			U[19] |= 0x01;
			q = new BigInteger(1, U);

			// Step 7: check primality
			if (!Prime.isProbablePrime(q, 100, rbs)) continue;

			// search for p
ploop:
			for (counter = 0; counter < 4096; ++counter) {
				// Step 8: generate keySize bits in W
				for (int offset = W.length - 20; offset >= 0; offset -= 20) {
					// Step 8
sseed:
					for (int i = 19; i >= 0; --i) {
						// tmp keeps counting from seed + 1 across every block and every counter,
						// so no seed value is hashed twice. W fills from its end, so the first
						// hash lands in the least significant bytes.
						tmp[i] = (byte)((tmp[i] & 0xff) + 1);
						if (tmp[i] != 0) break sseed;
						}
					sha.init();
					sha.update(tmp);
					sha.computeCurrent();

					// copy the digest into W
					System.arraycopy(sha.digestBits, 0, W, offset, 20);
				}
				// Step 9: keep the low L-1 bits and set bit L-1
				e = (new BigInteger(1, W)).and(mask).add(b2);

				// Step 10: make p - 1 divisible by 2q
				p = e.subtract(e.mod(q.shiftLeft(1))).add(one);
				// Step 11: make sure it's at least 2^(L-1)
				if ((p.compareTo(b2) < 0) || !Prime.isProbablePrime(p, 100, rbs))
					p = null;
				else
					break ploop;
			}
			// After 4096 failed counters p is still null, and the outer loop starts over with a
			// fresh random seed.
			if (p != null) break;
		} 
		// The division is exact because p - 1 was made a multiple of 2q.
		BigInteger alpha = p.subtract(one).divide(q);
		BigInteger h = BigInteger.valueOf(2);

		BigInteger g;

gloop:
		for (;;) {
			// Since g^q = h^(p-1) = 1 mod p and q is prime, g is either 1 or of order q. Only g =
			// 1 is rejected, and h then moves to 3, 4 and so on.
			g = h.modPow(alpha, p);
			if (g.compareTo(one) == 0) h = h.add(one); // h + 1, ++h
			else break gloop;
		} 
		// counter is the index of the attempt that produced p.
		return  new DSAParams(p, q, g, seed, counter);
	}
/** Precomputed parameters for size 512 keys. */
	protected static final DSAParams params512 =
		new DSAParams(
			new BigInteger("12492156315694258518438122119006323799237110162140490763848993256055871214032560900677394116414321425392480831123940478668629071213037930849067708987561797"),
			new BigInteger("801990017674004996592495372795475144432167785027"),
			new BigInteger("2416161294771127319901315666703790942713833681450164303616597296690475377189730893345413708325615307310225313979735602963720957950755258782529372026391641"));
	/**
	 * getParameters hands this instance to every caller, so all 768-bit keys share it.
	 */
	protected static final DSAParams params768 =
		new DSAParams(
			new BigInteger("847198100946155561710307399779508173184457128156664161164146219421882327915073475669013220667420258484908654810304407590381994918086595198517076267445552648272351841808065130519547223061029101550004978958642084687668586641485517199"),
			new BigInteger("822710224377225222128937326700907925490005902807"),
			new BigInteger("774809834959489591459661268156343047964339133423157824672710776212233910908008334483365011387676918733816159938484546866731411707418746020651507449962477749235816006996558751009410902691182747947857176879528177046533903302222963959"));

	/**
	 * getParameters hands this instance to every caller, so all 1024-bit keys share it.
	 */
	protected static final DSAParams params1024 =
		new DSAParams(
			new BigInteger("161756768501353294066626183132608614763109713347781303307809494201788145786086766632565723776515877527063255282137713643496150680763718237323344135572062802611728216674705098439563128548289535101877916048620151565468004419332049256669008213336599980552248203559391936808645815662034554991029528611306511263023"),
			new BigInteger("1079797971804353485335126622997120532804240961111"),
			new BigInteger("6530309311322880764774476607659473863630893214684539533075034340133395178524950590072708632400423957022360602591219745803762207151326446958725779643269855471917579006976398481954391601082152120248406291574749383155233113276975161340818874285909301731513558916061705580890998449766759627672339082497014715890"));

}
