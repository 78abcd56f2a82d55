package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

/**
 * X9.42 Diffie-Hellman key agreement (RFC 2631 2.1.1): the shared secret
 * ZZ = y^x mod p, big-endian and left-padded to the length of p.
 * The other side's public value must satisfy 1 &lt; y &lt; p-1 and
 * y^q mod p = 1 (RFC 2631 2.1.5), and both keys must have the same p, q, g.
 */
public class DHKeyAgreement extends KeyAgreement {

    private static final BigInteger ONE = BigInteger.ONE;

    private DHParams params;
    private DHPrivateKey priKey;
    private DHPublicKey pubKey;

    /**
     * Creates an uninitialized key agreement.
     */
    public DHKeyAgreement() {
    }

    /**
     * Accepts the DH identifier with absent or NULL parameters (keeping the
     * current ones) or with DHParams.
     */
    public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
        // Absent or NULL parameters keep the current ones instead of clearing them.
        params = paramsOf(algID, params);
    }

    /**
     * The parameters of a DH identifier: DHParams (or their encoding) are taken, absent or
     * NULL parameters give the current ones.
     */
    static DHParams paramsOf(AlgorithmIdentifier algID, DHParams current)
        throws AlgorithmIdentifierException {
        if (!AlgID.dh.getOID().equals(algID.getOID()))
            throw new AlgorithmIdentifierException("Not a Diffie-Hellman algorithm identifier");
        ASN1Object obj = algID.getParameters();
        if (obj == null || obj instanceof ASN1Null)
            return current;
        try {
            if (obj instanceof DHParams)
                return (DHParams) obj;
            // Anything other than a SEQUENCE raises ClassCastException, which is reported as
            // invalid parameters.
            return new DHParams(Utils.toStream((ASN1Sequence) obj));
        } catch (IOException e) {
            throw new AlgorithmIdentifierException("Invalid DH parameters.");
        } catch (ClassCastException e) {
            throw new AlgorithmIdentifierException("Invalid DH parameters.");
        }
    }

    /** Returns the DH identifier with the current parameters (null if none). */
    public AlgorithmIdentifier getAlgID() {
        // The parameters are null if none have been set.
        return new AlgorithmIdentifier(AlgID.dh.getOID(), params);
    }

    /**
     * Sets our private key; its parameters, if any, become the parameters.
     */
    public void setPrivateKey(PrivateKey priKey) throws InvalidKeyException {
        if (!(priKey instanceof DHPrivateKey))
            throw new InvalidKeyException("Not a Diffie-Hellman private key");
        this.priKey = (DHPrivateKey) priKey;
        // A private key without parameters leaves the current ones in place.
        if (this.priKey.params != null)
            params = this.priKey.params;
    }

    /**
     * Sets the other side's public key.
     */
    public void setPublicKey(PublicKey pubKey) throws InvalidKeyException {
        if (!(pubKey instanceof DHPublicKey))
            throw new InvalidKeyException("Not a Diffie-Hellman public key");
        this.pubKey = (DHPublicKey) pubKey;
    }

    /** Returns the other side's public key, or null. */
    public PublicKey getPublicKey() {
        return pubKey;
    }

    /**
     * Computes ZZ = y^x mod p.
     *
     * @exception KeyAgreementException if a key or the parameters are missing, the
     * keys' parameters differ, or the public value is invalid.
     */
    public byte[] generateSecret() throws KeyAgreementException {
        if (priKey == null || pubKey == null)
            throw new KeyAgreementException("Both the private and the public key must be set");
        if (params == null || params.getP() == null)
            throw new KeyAgreementException("No Diffie-Hellman parameters");
        BigInteger p = params.getP();
        BigInteger q = params.getQ();
        DHParams other = pubKey.params;
        // A public key without parameters is taken to share ours; q is compared only when ours has
        // one.
        if (other != null && (!p.equals(other.getP()) || !params.getG().equals(other.getG())
                              || (q != null && !q.equals(other.getQ()))))
            throw new KeyAgreementException("The keys have different Diffie-Hellman parameters");
        BigInteger y = pubKey.getY();
        // Rejects 0, 1, p-1 and values outside the range. The subgroup test y^q mod p = 1 runs
        // only when q is known.
        if (y.compareTo(ONE) <= 0 || y.compareTo(p.subtract(ONE)) >= 0
            || (q != null && !y.modPow(q, p).equals(ONE)))
            throw new KeyAgreementException("Invalid Diffie-Hellman public value");
        BigInteger zz = y.modPow(priKey.getX(), p);
        byte[] b = zz.toByteArray();
        // Fixed length: a 1024-bit p gives 128 bytes. toByteArray may give 129 bytes, with a sign
        // byte that is dropped here, or fewer, which are left-padded with zeros.
        int len = (p.bitLength() + 7) / 8;
        byte[] out = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    /** Returns "Diffie-Hellman". */
    public String algName() {
        return "Diffie-Hellman";
    }
}
