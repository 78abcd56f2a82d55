package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encoding of keys as PKCS#8 PrivateKeyInfo and X.509 SubjectPublicKeyInfo, signing and
 * verifying of SEQUENCE { tbs, algorithm, BIT STRING signature } structures, and IVs from
 * algorithm identifiers.
 */
public final class CryptoUtils {

    /**
     * Only static helpers; no instances are made.
     */
    private CryptoUtils() {}

    /**
     * PKCS#8 PrivateKeyInfo: SEQUENCE { INTEGER 0, algorithm, OCTET STRING key }.
     *
     * @param key the private key.
     * @return the PrivateKeyInfo sequence.
     */
    public static ASN1Sequence privateKeyInfo(PrivateKey key) {
        ASN1Sequence s = new ASN1Sequence();
        // Version 0 comes first; inputPrivateKey rejects any other value with VersionException.
        s.addElement(new ASN1Integer(0));
        s.addElement(key.getAlgID());
        // The key contents are encoded and wrapped in an OCTET STRING. inputPrivateKey parses
        // those octets back as one ASN.1 object.
        s.addElement(new ASN1OctetString(Utils.toBytes(key.getContents())));
        return s;
    }

    /**
     * Reads a PKCS#8 PrivateKeyInfo, making the key class the OIDManager maps to its algorithm
     * under "privateKey".
     *
     * @param in the stream at the PrivateKeyInfo.
     * @return the private key.
     * @exception IOException on a malformed encoding or an unknown algorithm
     * (InvalidInputException).
     */
    public static PrivateKey inputPrivateKey(InputStream in) throws IOException {
        ASN1Sequence seq = new ASN1Sequence(in);
        try {
            // The version is checked before the algorithm is looked at. VersionException is an
            // IOException that the catches below leave alone, so it reaches the caller unchanged.
            if (!((ASN1Integer) seq.elementAt(0)).equals(0)) {
                throw new VersionException(((ASN1Integer) seq.elementAt(0)).getValue(), 0);
            }
            AlgorithmIdentifier algID = new AlgorithmIdentifier((ASN1Sequence) seq.elementAt(1));
            // The key class is chosen by OID before the key contents are parsed.
            PrivateKey key = (PrivateKey) newKey(algID, "privateKey");
            // The octets must hold exactly one ASN.1 object. The key gets it together with the
            // algorithm identifier.
            key.initialize(algID, ASN1Utils.inputASN1Object(((ASN1OctetString) seq.elementAt(2)).getValue()));
            return key;
        } catch (AlgorithmIdentifierException e) {
            throw new InvalidInputException(e.toString());
        } catch (ClassCastException e) {
            throw new InvalidInputException(e.toString());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidInputException(e.toString());
        }
    }

    /**
     * X.509 SubjectPublicKeyInfo: SEQUENCE { algorithm, BIT STRING key }.
     *
     * @param key the public key.
     * @return the SubjectPublicKeyInfo sequence.
     */
    public static ASN1Sequence subjectPublicKeyInfo(PublicKey key) {
        ASN1Sequence s = new ASN1Sequence();
        s.addElement(key.getAlgID());
        // The BIT STRING is built from whole bytes, and inputSPKI reads them back with getValue.
        s.addElement(new ASN1BitString(Utils.toBytes(key.getContents())));
        return s;
    }

    /**
     * Reads a SubjectPublicKeyInfo from a stream.
     *
     * @param in the stream at the SubjectPublicKeyInfo.
     * @return the public key.
     * @exception IOException on a malformed encoding or an unknown algorithm.
     */
    public static PublicKey inputSPKI(InputStream in) throws IOException {
        // The whole sequence is read from the stream before any element is examined.
        return inputSPKI(new ASN1Sequence(in));
    }

    /**
     * Makes the public key of a decoded SubjectPublicKeyInfo, of the class the OIDManager maps to
     * its algorithm under "publicKey".
     *
     * @param spki the SubjectPublicKeyInfo sequence.
     * @return the public key.
     * @exception IOException on a malformed encoding or an unknown algorithm
     * (InvalidInputException).
     */
    public static PublicKey inputSPKI(ASN1Sequence spki) throws IOException {
        try {
            AlgorithmIdentifier algID = new AlgorithmIdentifier((ASN1Sequence) spki.elementAt(0));
            PublicKey key = (PublicKey) newKey(algID, "publicKey");
            // As in inputPrivateKey, the BIT STRING bytes must parse as one ASN.1 object.
            key.initialize(algID, ASN1Utils.inputASN1Object(((ASN1BitString) spki.elementAt(1)).getValue()));
            return key;
        } catch (AlgorithmIdentifierException e) {
            throw new InvalidInputException(e.toString());
        } catch (ClassCastException e) {
            throw new InvalidInputException(e.toString());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidInputException(e.toString());
        }
    }

    /**
     * The OID plus the property name ("privateKey" or "publicKey") select the class. No mapping,
     * or a class without an accessible no-argument constructor, gives InvalidInputException.
     */
    private static Object newKey(AlgorithmIdentifier algID, String property) throws InvalidInputException {
        Class c = OIDManager.getOIDManager().getMapping(algID.getOID(), property);
        if (c == null) {
            throw new InvalidInputException("Unrecognized algorithm OID " + algID.getOID());
        }
        try {
            return c.newInstance();
        } catch (InstantiationException e) {
            throw new InvalidInputException("Unable to instantiate " + c + ": " + e.toString());
        } catch (IllegalAccessException e) {
            throw new InvalidInputException("Unable to instantiate " + c + ": " + e.toString());
        }
    }

    /**
     * Signs tbs with the key and returns SEQUENCE { tbs, signature algorithm, BIT STRING }.
     *
     * @param tbs the sequence to be signed.
     * @param key the signing key.
     * @param rbs random bits for the signature, or null for the default.
     * @return the signed sequence.
     * @exception SignatureException if no signature can be made with this key.
     */
    public static ASN1Sequence signASN1(ASN1Sequence tbs, PrivateKey key, RandomBitsSource rbs)
            throws SignatureException {
        // The key chooses the algorithm, and the identifier written below is read back from this
        // Signature.
        Signature s = Signature.getInstance(key);
        // With null, the Signature keeps its default random source.
        if (rbs != null) {
            s.setRandomBitsSource(rbs);
        }
        // The signed bytes are the encoding of tbs, which verifySignedASN1 recomputes from element
        // 0.
        s.setDocument(Utils.toBytes(tbs));
        byte[] sig = s.sign();
        ASN1Sequence signed = new ASN1Sequence();
        // The order tbs, algorithm, signature must match indices 0, 1 and 2 in verifySignedASN1.
        signed.addElement(tbs);
        signed.addElement(s.getAlgID());
        signed.addElement(new ASN1BitString(sig));
        return signed;
    }

    /**
     * Verifies a SEQUENCE { tbs, signature algorithm, BIT STRING } with the public key.
     *
     * @param signed the signed sequence.
     * @param key the public key.
     * @return true if the signature verifies; false if it does not or cannot be checked.
     */
    public static boolean verifySignedASN1(ASN1Sequence signed, PublicKey key) {
        try {
            // The document bytes are recomputed by re-encoding element 0; they are not taken from
            // the input as read.
            byte[] doc = Utils.toBytes(signed.elementAt(0));
            // Parsed from its encoding: the element is an ASN1Sequence when read, an
            // AlgorithmIdentifier when built (CRL).
            AlgorithmIdentifier algID = new AlgorithmIdentifier(Utils.toStream(signed.elementAt(1)));
            byte[] sig = ((ASN1BitString) signed.elementAt(2)).getValue();
            // The algorithm comes from the signed structure, not from the key.
            Signature s = Signature.getInstance(algID);
            s.setPublicKey(key);
            s.setDocument(doc);
            s.setSigBytes(sig);
            return s.verify();
        } catch (AuthenticationException e) {
            return false;
        } catch (AlgorithmIdentifierException e) {
            return false;
        } catch (InvalidKeyException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (ClassCastException e) {
            return false;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Verifies a signature over a document with the signature algorithm the key's algorithm uses.
     *
     * @param key the public key.
     * @param doc the signed document.
     * @param sig the signature bytes.
     * @return true if the signature verifies.
     * @exception AuthenticationException if the signature cannot be checked.
     */
    public static boolean verifySignature(PublicKey key, byte[] doc, byte[] sig)
            throws AuthenticationException {
        // Unlike verifySignedASN1, the key chooses the algorithm, and failures are thrown rather
        // than returned as false.
        Signature s = Signature.getInstance(key);
        s.setDocument(doc);
        s.setSigBytes(sig);
        return s.verify();
    }

    /**
     * The IV held in an algorithm identifier's parameters.
     *
     * @param algID the algorithm identifier.
     * @return the IV, or null when the parameters are absent or NULL.
     * @exception AlgorithmIdentifierException if the parameters are not an OCTET STRING.
     */
    public static byte[] getIV(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
        ASN1Object params = algID.getParameters();
        // Absent and NULL parameters both mean no IV, so callers must handle null.
        if (params == null || params instanceof ASN1Null) {
            return null;
        }
        // Any other parameter type is an error; it is never ignored.
        if (!(params instanceof ASN1OctetString)) {
            throw new AlgorithmIdentifierException("Parameters are not an IV: " + params);
        }
        return ((ASN1OctetString) params).getValue();
    }
}
