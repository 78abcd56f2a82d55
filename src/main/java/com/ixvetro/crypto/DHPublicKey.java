package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Diffie-Hellman public key.
 * Access methods are provided to set/get parameters and initialize without encoded key.
 * <br/>
 * Methods are provided for serialization and so are suitable for transport.
 *
 */
public class DHPublicKey extends DHKey implements com.ixvetro.crypto.PublicKey {

    private static final ASN1ObjectID algOID = AlgID.dh.getOID();

    private BigInteger y;
    /**
     * Cached SubjectPublicKeyInfo encoding. It is cleared whenever y or the parameters are
     * replaced.
     */
    private ASN1Sequence spki;

    /**
     * Constructor that accepts no parameters. DH parameters will have to be added later
     * via the <b>initialize()</b> or <b>setParams(DHParams)</b>
     * method if the key is to be used with DH.
     */
    public DHPublicKey() {
        super();
    }

    /**
     * Constructor that takes the public value and parameters of the key.
     *
     * @param y  The public value of the key.
     * @param params The parameters of the key.
     */
    public DHPublicKey(BigInteger y, DHParams params) {
        super(params);
        this.y = y;
    }

    /**
     * Stream constructor: initializes an instance from a stream.
     *
     * @param  source the stream to read from.
     * @exception java.io.IOException   if a stream read error occurs.
     */
    public DHPublicKey(InputStream source) throws IOException {
        super(source);
    }

    /**
     * This handles parameters the same way as the private key. When the identifier carries none,
     * the current params are kept. Contents must be an INTEGER.
     */
    public void initialize(AlgorithmIdentifier aid, ASN1Object contents) throws AlgorithmIdentifierException, InvalidInputException {
        if(!algOID.equals(aid.getOID()))
            throw new AlgorithmIdentifierException("Wrong algorithm identifier for Diffier-Hellman key.");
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
            this.y = ((ASN1Integer)contents).getValue();
        } catch(ClassCastException e) {throw new InvalidInputException("Contents invalid.");}
        spki = null;
    }

    public AlgorithmIdentifier getAlgID() {
        return new AlgorithmIdentifier(algOID, this.params);
    }

    /**
     * Gets the public value of the key.
     *
     * @return The public value.
     */
    public BigInteger getY() {
        return y;
    }

    public ASN1Object getContents() {
        return new ASN1Integer(y);
    }

    /**
     * Gets the name of the format of the key.
     *
     * @return "X.509".
     */
    public String getFormat() {
        return "X.509";
    }

    public void erase() {
        params = null;
        this.y = null;
        spki = null;
    }

    public void setParams(DHParams params) {
        // A null params throws NullPointerException. Params lacking p, q or g are rejected.
        if((params.getP() == null) || (params.getQ() == null) || (params.getG() == null))
            throw new IllegalArgumentException("Missing P or Q or G in the params");
        this.params = params;
        spki = null;
    }

    /**
     * Cached encoding and parameters are deep-copied by an encode/re-parse round trip.
     */
    public Object clone() {
        DHPublicKey value = new DHPublicKey();
        try {
            if(this.spki != null)
                value.spki = new ASN1Sequence(Utils.toStream(this.spki));
        }catch(java.io.IOException e) {
            throw new StreamableOutputException("Error writing key contents to stream");
        }
        try {
            if(this.params != null)
                value.params = new DHParams(com.ixvetro.utils.Utils.toStream(this.params));
        }catch(java.io.IOException e) {
            throw new StreamableOutputException("Error writing key DH parameters to stream");
        }
        if(this.y != null)
            value.y = new BigInteger(this.y.toByteArray());
        return value;
    }

    public String toString() {
        return "{params = " + this.params + ", y = " + this.y + "}";
    }

    /**
     * This reads SubjectPublicKeyInfo, which has no version field: the AlgorithmIdentifier, then a
     * BIT STRING holding the encoded INTEGER y. A read error in the outer sequence propagates as
     * IOException. Type errors become InvalidInputException.
     */
    public void input(InputStream source) throws IOException {
        ASN1Sequence seq = new ASN1Sequence(source);
        try {
            this.initialize(new AlgorithmIdentifier((ASN1Sequence)seq.elementAt(0)),
                ASN1Utils.inputASN1Object(((ASN1BitString)seq.elementAt(1)).getValue()));
        } catch(AlgorithmIdentifierException e) {
            throw new InvalidInputException(e.toString());
        } catch(ClassCastException e) {
            throw new InvalidInputException(e.toString());
        }
    }

    private ASN1Sequence toASN1Sequence() {
        if(spki == null)
            spki = CryptoUtils.subjectPublicKeyInfo(this);
        return spki;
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
