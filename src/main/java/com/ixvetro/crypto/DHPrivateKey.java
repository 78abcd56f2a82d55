package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Diffie-Hellman private key.
 * Access methods are provided to set/get parameters and initialize without encoded key.
 * <br/>
 * Methods are provided for serialization and so are suitable for transport.
 *
 */
public class DHPrivateKey extends DHKey implements PrivateKey {

    /**
     * This is the same DH identifier the public key uses. initialize() rejects any other
     * identifier.
     */
    private static final ASN1ObjectID algOID = AlgID.dh.getOID();

    private BigInteger x;
    /**
     * Cached PrivateKeyInfo encoding. It is cleared whenever x or the parameters are replaced, so
     * the next output re-encodes them.
     */
    private ASN1Sequence pki;

    /**
     * Constructor that accepts no parameters. DH parameters will have to be added later
     * via the <b>initialize()</b> or <b>setParams(com.ixvetro.crypto.DHParams)</b>
     * method if the key is to be used with DH.
     */
    public DHPrivateKey() {
        super();
    }

    /**
     * Constructor that takes the private value and parameters of the key.
     *
     * @param x  The private value of the key.
     * @param params The parameters of the key.
     */
    public DHPrivateKey(BigInteger x, DHParams params) {
        super(params);
        this.x = x;
    }

    /**
     * Stream constructor: initializes an instance from a stream.
     *
     * @param  source the stream to read from.
     * @exception java.io.IOException   if a stream read error occurs.
     */
    public DHPrivateKey(InputStream source) throws IOException {
        super(source);
    }

    /**
     * Reads the key from a file.
     *
     * @param file The file containing the stored key.
     * @exception java.io.IOException   if a read error occurs.
     */
    public DHPrivateKey(File file) throws IOException {
        super();
        FileInputStream in = new FileInputStream(file);
        try {
            input(in);
        } finally {
            in.close();
        }
    }

    /**
     * Parameters may arrive as a DHParams or as a generic sequence. The generic form is re-parsed
     * through an encode/decode round trip. When the identifier carries no parameters, the current
     * params are kept. Malformed parameters are reported as an AlgorithmIdentifierException, and
     * contents that are not an INTEGER as an InvalidInputException.
     */
    public void initialize(AlgorithmIdentifier aid, ASN1Object contents) throws AlgorithmIdentifierException, InvalidInputException {
        if(!algOID.equals(aid.getOID()))
            throw new AlgorithmIdentifierException("Wrong algorithm identifier for Diffier-Hellman key");
        try {
            ASN1Object parameters = aid.getParameters();
            if(parameters != null) {
                if(parameters instanceof DHParams)
                    params = (DHParams)parameters;
                else
                    params = new DHParams(com.ixvetro.utils.Utils.toStream(((ASN1Sequence)parameters)));
            }
        } catch(java.io.IOException e) {
            throw new AlgorithmIdentifierException("Invalid DH parameters.");
        } catch(ClassCastException e) {
            throw new AlgorithmIdentifierException("Invalid DH parameters.");
        }
        try {
            this.x = ((ASN1Integer)contents).getValue();
        } catch(ClassCastException e) {throw new InvalidInputException("Contents invalid.");}
        pki = null;
    }

    public AlgorithmIdentifier getAlgID() {
        // params may be null here if they have not been set yet.
        return new AlgorithmIdentifier(algOID, this.params);
    }

    /**
     * Gets the private value of the key.
     *
     * @return The private value.
     */
    public BigInteger getX() {
        return x;
    }

    public ASN1Object getContents() {
        return new ASN1Integer(x);
    }

    /**
     * Gets the name of the format of the key.
     *
     * @return "PKCS#8".
     */
    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * This drops the references to the parameters, the private value and the cached encoding.
     */
    public void erase() {
        params = null;
        this.x = null;
        pki = null;
    }

    public void setParams(DHParams params) {
        // A null params throws NullPointerException. Params lacking p, q or g are rejected so
        // later encodings always have all three integers.
        if((params.getP() == null) || (params.getQ() == null) || (params.getG() == null))
            throw new IllegalArgumentException("Missing P or Q or G in the params");
        this.params = params;
        pki = null;
    }

    /**
     * Cached encoding and parameters are copied by writing and re-parsing them, so the clone
     * shares no ASN.1 objects with this key.
     */
    public Object clone() {
        DHPrivateKey value = new DHPrivateKey();
        try {
            if(this.pki != null)
                value.pki = new ASN1Sequence(Utils.toStream(this.pki));
        }catch(java.io.IOException e) {
            throw new StreamableOutputException("Error writing key contents to stream");
        }
        try {
            if(this.params != null)
                value.params = new DHParams(Utils.toStream(this.params));
        }catch(java.io.IOException e) {
            throw new StreamableOutputException("Error writing key DH parameters to stream");
        }
        if(this.x != null)
            value.x = new BigInteger(this.x.toByteArray());
        return value;
    }

    /**
     * The private value x is left out.
     */
    public String toString() {
        return "params = {" + this.params + "}";
    }

    /**
     * This reads PrivateKeyInfo: a version INTEGER, the AlgorithmIdentifier, and an OCTET STRING
     * holding the encoded INTEGER x. Wrong element types surface as InvalidInputException.
     */
    public void input(InputStream source) throws IOException {
        try {
            ASN1Sequence seq = new ASN1Sequence(source);
            ASN1Integer ver = (ASN1Integer)seq.elementAt(0);
            // Only version 0 is accepted.
            if(!ver.equals(0))
                throw new VersionException(ver.getValue(), 0);
            this.initialize(new AlgorithmIdentifier((ASN1Sequence)seq.elementAt(1)),
                ASN1Utils.inputASN1Object(((ASN1OctetString)seq.elementAt(2)).getValue()));
        } catch(AlgorithmIdentifierException e) {
            throw new InvalidInputException(e.toString());
        } catch(ClassCastException e) {
            throw new InvalidInputException(e.toString());
        }
    }

    private ASN1Sequence toASN1Sequence() {
        if(pki == null)
            pki = CryptoUtils.privateKeyInfo(this);
        return pki;
    }

    /**
     * <i>Interface service.</i>
     *
     */
    public void output(OutputStream sink) throws IOException {
        this.toASN1Sequence().output(sink);
    }

    /**
     * <i>Interface service.</i>
     *
     * @return the length of the stream.
     */
    public int length() {
        return this.toASN1Sequence().length();
    }
}
