package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;

import java.io.IOException;
import java.io.InputStream;

/**
 * CBCAlgorithmIdentifier represents the encryption identifier for block cryptography in CBC mode. It carries the
 * initialization vector as the algorithm parameters.
 */
public class CBCAlgorithmIdentifier extends com.ixvetro.crypto.AlgorithmIdentifier {

    /**
     * Null when the parameters are absent or ASN.1 NULL; otherwise the octet string contents.
     */
    private byte[] iv;

    /**
     * Construct a CBCAlgorithmIdentifier
     *
     * @param oid    ASN1ObjectID for the algorithm
     * @param params ASN1Object that are the parameters for algorithm
     * @throws AlgorithmIdentifierException for malformed parameters
     */
    public CBCAlgorithmIdentifier(ASN1ObjectID oid, ASN1Object params) throws AlgorithmIdentifierException {
        super(oid, params);
        // Runs after super() so iv matches the stored parameters. Any parameter that is not an
        // octet string is rejected.
        decodeParameters();
    }

    /**
     * Construct a CBCAlgorithmIdentifier
     *
     * @param oid ASN1ObjectID for the algorithm
     * @param iv  Initialization Vector
     */
    public CBCAlgorithmIdentifier(ASN1ObjectID oid, byte[] iv) {
        super(oid, makeParameters(iv));
        // Keeps the caller's array as is; getIV returns this same reference.
        this.iv = iv;
    }

    /**
     * Construct a CBCAlgorithmIdentifier
     *
     * @param baseAlgID base AlgorithmIdentifier
     * @param iv        Initialization Vector
     */
    public CBCAlgorithmIdentifier(AlgorithmIdentifier baseAlgID, byte[] iv) {
        // Only the OID of baseAlgID is used; its parameters are replaced by the IV.
        this(baseAlgID.getOID(), iv);
    }

    /**
     * Construct a CBCAlgorithmIdentifier by decoding an input stream.
     *
     * @param in input stream with an encoded AlgorithmIdentifier
     * @throws IOException on IO error or ASN1 decoding error
     */
    public CBCAlgorithmIdentifier(InputStream in) throws java.io.IOException {
        super();
        input(in);
    }

    /**
     * Returns the Initialization Vector
     *
     * @return Initialization Vector
     */
    public byte[] getIV() {
        return iv;
    }

    private void decodeParameters() throws AlgorithmIdentifierException {
        ASN1Object params = getParameters();
        try {
            if ((params == null) || (params instanceof ASN1Null)) {
                iv = null;
            } else {
                // A ClassCastException from any other ASN.1 type is turned into
                // AlgorithmIdentifierException below.
                iv = ((ASN1OctetString) params).getValue();
            }
        } catch (ClassCastException ex) {
            throw new AlgorithmIdentifierException(ex.toString());
        }
    }

    private static ASN1Object makeParameters(byte[] iv) {
        if (iv == null) {
            return null;
        }
        return new ASN1OctetString(iv);
    }

    /**
     * Returns a duplicate AlgorithmIdentifier.
     *
     * @return duplicate AlgorithmIdentifier
     */
    @Override
    public Object clone() {
        // Both the IV and the OID value array are copied, so the clone shares no arrays with this
        // object.
        ASN1ObjectID oid = null;
        byte[] iv = null;

        ASN1ObjectID thisOid = getOID();
        byte[] thisIv = this.iv;

        if (thisIv != null) {
            iv = thisIv.clone();
        }
        if (thisOid != null) {
            int[] oidValue = thisOid.getValue().clone();
            oid = new ASN1ObjectID(oidValue);
        }

        return new CBCAlgorithmIdentifier(oid, iv);
    }

    @Override
    public void input(InputStream in) throws IOException {
        super.input(in);
        try {
            // Decodes the parameters that super.input just read, and reports malformed ones as
            // IOException, as the input contract requires.
            decodeParameters();
        } catch (AlgorithmIdentifierException e) {
            throw new IOException(e.toString());
        }
    }
}
