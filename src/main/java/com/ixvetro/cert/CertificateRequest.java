package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A PKCS#10 certification request (RFC 2986), read from DER:
 * CertificationRequest ::= SEQUENCE { certificationRequestInfo, signatureAlgorithm, signature },
 * CertificationRequestInfo ::= SEQUENCE { version INTEGER v1(0), subject Name,
 * subjectPKInfo SubjectPublicKeyInfo, attributes [0] IMPLICIT SET OF Attribute }.
 * The signature is checked with the request's own public key while reading.
 */
public class CertificateRequest {

    private X500Name subject;
    private PublicKey publicKey;
    private AttributeSet attributes;

    /**
     * Reads a DER request and checks its self-signature.
     *
     * @param in the stream at the CertificationRequest.
     * @exception IOException on a malformed encoding, an unsupported version or a signature that
     * does not verify.
     */
    public CertificateRequest(InputStream in) throws IOException {
        ASN1Sequence request = new ASN1Sequence(in);
        ASN1SequenceInputStream info;
        try {
            // A request with no elements has no certificationRequestInfo, and the index error is
            // reported as InvalidInputException like any other bad input.
            info = new ASN1SequenceInputStream(Utils.toStream(request.elementAt(0)));
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidInputException(e.toString());
        }
        ASN1Integer version = new ASN1Integer(info);
        // Only v1 is accepted, and it is encoded as 0.
        if (!version.equals(0)) {
            throw new VersionException(version.getValue(), 0);
        }
        subject = new X500Name(info);
        publicKey = CryptoUtils.inputSPKI(info);
        // The empty set is kept when the [0] field is absent, so getAttributes never returns null.
        attributes = new AttributeSet();
        if (info.getCurrentTag() == 0) {
            // The attributes arrive with the context tag [0] IMPLICIT, so the tag is set to SET
            // before AttributeSet reads them.
            info.setCurrentTag(ASN1.SET);
            attributes = new AttributeSet(info);
        }
        info.terminate();
        // The signature is checked last, with the key taken from this same request. It proves the
        // sender holds the matching private key, not who the subject is.
        if (!CryptoUtils.verifySignedASN1(request, publicKey)) {
            throw new InvalidInputException("Invalid signature on the certificate request");
        }
    }

    /**
     * The subject name.
     */
    public X500Name getSubject() {
        return subject;
    }

    /**
     * The subject's public key.
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * The request attributes, empty if there are none.
     */
    public AttributeSet getAttributes() {
        return attributes;
    }

    /**
     * The subject, key and attribute types.
     */
    public String toString() {
        return "CertificateRequest {subject = " + subject + ", key = " + publicKey
            + ", attributes = " + attributes + "}";
    }
}
