package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

/**
 *
 * Digital Signature Standard(DSS).
 * Used with publicKey and privateKey to create and/or set a
 * Digital signature. The DSA signatures can be verified.
 *
 */

public final class DSA extends Signature {
    /**
     * Object identifier for DSA keys.
     */
    public final static ASN1ObjectID dsaKeyOID = AlgID.dsa.getOID();
    /**
     * Object identifier for DSA keys.
     */
    public final static ASN1ObjectID dsaKeyOldOID = AlgID.dsaOld.getOID();
    /**
     * Object identifier for DSA signatures.
     */
    public final static ASN1ObjectID dsaSigOID = AlgID.dsaWithSHA1.getOID();
    /**
     * Object identifier for DSA signatures.
     */
    public final static ASN1ObjectID dsaSigOldOID = AlgID.dsaWithSHA.getOID();
    /**
     * Object identifier for DSA signatures.
     */
    public final static ASN1ObjectID dsaSigOldOID2 = AlgID.dsaWithSHA1Old.getOID();

    /**
     * The default is dsaWithSHA1. setAlgID() replaces it without checking, and getAlgID() reports
     * whatever was set.
     */
    private ASN1ObjectID algOID = dsaSigOID;
    private DSAPublicKey publicKey;
    private DSAPrivateKey privateKey;
    /**
     * This may be null until sign() falls back to the default source.
     */
    private RandomBitsSource rbs;

    private MessageDigest sha;
    /**
     * A precomputed digest. When it is set, it is used in place of hashing the document.
     */
    private byte[] hash;

    public DSA() {
        super();
    }

    public DSA(DSAPublicKey publicKey) {
        this();
        this.publicKey = publicKey;
    }

    public DSA(DSAPublicKey publicKey, DSAPrivateKey privateKey) {
        this(publicKey, privateKey, RandomBitsSource.getDefault());
    }

    public DSA(DSAPublicKey publicKey, DSAPrivateKey privateKey, RandomBitsSource rbs) {
        this();
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.rbs = rbs;
    }

    /**
     * Signs an array of bytes.
     * The signature value will be available via <b>getSigBytes()</b>.
     * This uses a default random bit source.
     *
     * @param contents the bytes to be signed.
     * @exception SignatureException if an error occurs.
     *
     */
    public DSA(DSAPublicKey publicKey, DSAPrivateKey privateKey, byte[] contents) throws SignatureException {
        this(publicKey, privateKey, RandomBitsSource.getDefault(), contents);
    }

    /**
     * Signs an array of bytes. This allows a random bit source to
     * be explicitly set.
     * The signature value will be available via <b>getSigBytes()</b>.
     *
     * @param rbs the random bit source.
     * @param contents the bytes to be signed.
     * @exception SignatureException if an error occurs.
     *
     */
    public DSA(DSAPublicKey publicKey, DSAPrivateKey privateKey, RandomBitsSource rbs, byte[] contents) throws SignatureException {
        this(publicKey, privateKey, rbs);
        this.setDocument(contents);
        this.sign();
    }

    /**
     * Signs an array of bytes.
     * This uses a default random bit source.
     *
     * @param contents the bytes to be signed.
     * @exception SignatureException if an error occurs.
     *
     */
    public DSA(DSAPrivateKey privateKey, byte[] contents) throws SignatureException {
        this(privateKey, RandomBitsSource.getDefault(), contents);
    }

    /**
     * Signs an array of bytes. This allows a random bit source to
     * be explicitly set.
     * The signature value will be available via <b>getSigBytes()</b>.
     *
     * @param  rbs the random bit source.
     * @param  contents the bytes to be signed.
     * @exception SignatureException if an error occurs.
     */
    public DSA(DSAPrivateKey privateKey, RandomBitsSource rbs, byte[] contents) throws SignatureException {
        this(null, privateKey, rbs, contents);
    }

    /**
     * Sets a signature and the data to be verified. The signature and data should not
     * be modified during verification.
     *
     * @param signature The bytes of the signature.
     * @param contents The signature is over this data.
     */
    public DSA(DSAPublicKey publicKey, byte[] signature, byte[] contents) {
        this(publicKey);
        this.setSigBytes(signature);
        this.setDocument(contents);
    }

    public void setAlgID(AlgorithmIdentifier algid) throws AlgorithmIdentifierException {
        this.algOID = algid.getOID();
    }

    public AlgorithmIdentifier getAlgID() {
        return new AlgorithmIdentifier(this.algOID, false);
    }

    public AlgorithmIdentifier getDigestEncryptionAlgID() {
        return AlgID.dsaWithSHA1;
    }

    public String algName() {
        return "DSA";
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
        document = null;        // make sure document isn't used
    }

    public void setPublicKey(PublicKey key) throws InvalidKeyException {
        if(key instanceof DSAPublicKey)
            publicKey = (DSAPublicKey)key;
        else
            throw new InvalidKeyException();
    }

    public void setPrivateKey(PrivateKey key) throws InvalidKeyException {
        if(key instanceof DSAPrivateKey)
            privateKey = (DSAPrivateKey)key;
        else
            throw new InvalidKeyException();
    }

    public void setRandomBitsSource(RandomBitsSource rbs) {
        this.rbs = rbs;
    }

    public boolean verify() throws AuthenticationException {
        try {
            // The public key and its parameters must be set before verifying.
            DSAParams params = publicKey.getParams();
            BigInteger p = params.getP();
            BigInteger q = params.getQ();
            BigInteger g = params.getG();
            BigInteger y = publicKey.getY();
            ASN1Sequence seq = new ASN1Sequence(new UnsyncByteArrayInputStream(this.getSigBytes()));
            // The signature must be a SEQUENCE of exactly two INTEGERs, r then s, which is the
            // shape sign() writes.
            if(seq.size() != 2)
                throw new AuthenticationException("Invalid signature format");
            BigInteger r, s;
            try {
                r = ((ASN1Integer)seq.elementAt(0)).getValue();
                s = ((ASN1Integer)seq.elementAt(1)).getValue();
            } catch(ClassCastException e) { throw new AuthenticationException("Invalid signature format"); }
            // Requiring 0 < r < q and 0 < s < q also guarantees that s has an inverse mod q below,
            // since s=0 would make modInverse throw.
            if((r.signum() <= 0) || (r.compareTo(q) >= 0) || (s.signum() <= 0) || (s.compareTo(q) >= 0))
                    throw new AuthenticationException("Invalid signature format");
            byte[] hash;
            if(this.hash != null)
                hash = this.hash;
            else {
                // The digest is created on first use and reused by later calls.
                if(sha == null)
                    try {
                        sha = MessageDigest.getInstance(AlgID.sha_1);
                    } catch(AlgorithmIdentifierException e) {
                        throw new RuntimeException("SHA1 class not found. " + e.toString());
                    }
                if(this.getDocument() != null) {
                    sha.init();
                    sha.update(this.getDocument());
                }
                sha.computeCurrent();
                hash = sha.digestBits;
            }
          // Signum 1 reads the digest as unsigned, so a leading 1 bit does not make c negative.
          BigInteger c = new BigInteger(1, hash);
          BigInteger w = s.modInverse(q);
          BigInteger u1 = w.multiply(c).mod(q);
          BigInteger u2 = w.multiply(r).mod(q);
          // The signature is valid only when v equals r. For example, with p=23, q=11, g=4, y=18,
          // c=6, r=5 and s=5: w=9, u1=10, u2=1, and v=(6*18 mod 23) mod 11=5, which equals r.
          BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q);
          return (v.equals(r));
        } catch(IOException e) {
            throw new AuthenticationException(e.toString());
        }
    }

    public byte[] sign() throws SignatureException {
        if(rbs == null)
          rbs = RandomBitsSource.getDefault();
        // The private key and its parameters must be set before signing.
        DSAParams params = privateKey.getParams();
        BigInteger p = params.getP();
        BigInteger q = params.getQ();
        BigInteger g = params.getG();
        BigInteger x = privateKey.getX();
        byte[] hash;
        if(this.hash != null)
            hash = this.hash;
        else {
            if(sha == null)
                try {
                    sha = MessageDigest.getInstance(AlgID.sha_1);
                } catch(AlgorithmIdentifierException e) {
                    throw new RuntimeException("SHA1 class not found. " + e.toString());
                }
            if(this.getDocument() != null) {
                sha.init();
                sha.update(this.getDocument());
            }
            sha.computeCurrent();
            hash = sha.digestBits;
        }
        BigInteger c = new BigInteger(1, hash);
        BigInteger k, kInv;
        BigInteger r, s;
        // Candidates for k have q's bit length. Values outside 2..q-1 are discarded and drawn
        // again, so the loop leaves only after an accepted k.
        int mLen = q.bitLength();
        while(true) {
          // pick k with 1 < k < q
          k = rbs.randomBigInteger(mLen);
          if((k.compareTo(BigInteger.ONE) <= 0)  ||  (k.compareTo(q) >= 0))
            continue;
          // q is a prime in DSA parameters, so every k in range has an inverse mod q.
          kInv = k.modInverse(q);
          r = g.modPow(k, p).mod(q);
          // s = k^-1 * (c + x*r) mod q. For example, with q=11, g=4, p=23, x=3, k=2 and c=6: r=5,
          // kInv=6, and s=6*10 mod 11=5.
          s = kInv.multiply((c.add(x.multiply(r)).mod(q))).mod(q);
          break;
        }
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(new ASN1Integer(r));
        seq.addElement(new ASN1Integer(s));
        // The encoding SEQUENCE {r, s} is the form verify() parses.
        this.setSigBytes(Utils.toBytes(seq));
        return this.getSigBytes();
    }
}
