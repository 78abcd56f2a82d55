package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * X.509 certificate.
 * <p>
 * Certificate consists of a mandatory, inner to-be-signed certificate and optional extensions.
 * An X.509 certificate representation has an ASN.1 encoding.
 * <p> To-be-signed contents in an X.509 Certificate, described in ASN.1 - 
 * <pre>
 * TBSCertificate ::= SEQUENCE {
 *       version         [0]  EXPLICIT Version DEFAULT v1,
 *       serialNumber         CertificateSerialNumber,
 *       signature            AlgorithmIdentifier,
 *       issuer               Name,
 *       validity             Validity,
 *       subject              Name,
 *       subjectPublicKeyInfo SubjectPublicKeyInfo,
 *       issuerUniqueID  [1]  IMPLICIT UniqueIdentifier OPTIONAL,
 *       subjectUniqueID [2]  IMPLICIT UniqueIdentifier OPTIONAL,
 *       extensions      [3]  EXPLICIT Extensions OPTIONAL
 *       }  
 * </pre>
 * <p> Certificate contents - 
 * <pre>
 * Certificate  ::=  SEQUENCE  {
 *      tbsCertificate       TBSCertificate,
 *      signatureAlgorithm   AlgorithmIdentifier,
 *      signature            BIT STRING  }
 * </pre>
 * <p>
 * To create an X.509 certificate, a subject, a public key, an issuer, an issuer private key,
 * a serial number and a validity period are provided. If no signature algorithm is set, the
 * default signature algorithm of the issuer private key is used.
 * <p>
 * To validate a certificate, call <code>verifyCertDate()</code>, <code>verifyCertSignature()</code>,
 * <code>hasUnrecognizedCriticalExtension()</code>, or the combined check <code>verify()</code>.
 */

public class X509 extends Certificate implements ASN1Object, Externalizable {

    private ASN1Sequence tbsCert;
    private AlgorithmIdentifier sigAlgID;
    private byte[] sigBytes;

	private BigInteger serialNo;
	private X500Name issuer;
	private Date notBeforeDate, notAfterDate;
	private X509ExtensionSet extensions = null;

	// the certificate can sign itself if this is set
	private PrivateKey issuerPrivateKey;

	private CRL issuerCRL;
	private X509 issuerCertificate;

    protected boolean isDecoded = false;

    private ASN1Sequence contents = null;
    private transient MessageDigest md5 = null;

    /**
	 * No-argument constructor.
	 */
	public X509() {
	}
	/**
     * Create an X.509 certificate by reading in from an input stream.
     */
    public X509(InputStream f) throws IOException {
        input(f);
    }
    /**
     * Create an X.509 certificate by reading a file.
     */
    public X509(File file) throws IOException {
        // The stream is closed even when input throws.
        InputStream f = new FileInputStream(file);
        try {
            input(f);
        }
        finally {
            f.close();
        }
    }
    /** 
     * Create an X.509 certificate from a URL. */
    public X509(URL url) throws IOException {
        InputStream f = url.openStream();
        try {
            input(f);
        }
        finally {
            f.close();
        }
    }
    /** 
     * Create an X.509 certificate from a byte array. 
     */
    public X509(byte[] certEncoded) throws IOException {
        this(new UnsyncByteArrayInputStream(certEncoded));
    }
    /** 
     * Create an X.509 certificate from a certificate request, signed by the issuer.
     * The subject and public key are taken from the certificate request.
     */
    public X509(CertificateRequest certRequest, X509 issuer, PrivateKey issuerKey,
            BigInteger serial, int daysUntilExpire) throws SignatureException {
        this();
        // setIssuerCertificate fills the issuer name only while it is still null; the next line
        // assigns it again from the issuer certificate's holder.
        holder = certRequest.getSubject();
        key = certRequest.getPublicKey();
        setIssuerCertificate(issuer);
        this.issuer = (X500Name) issuer.getHolder();
        issuerPrivateKey = issuerKey;
        serialNo = serial;

		// The validity period starts at the current time.
		setValidity(daysUntilExpire);

        sign();
    }
    /** 
     * Create an X.509 certificate from a Netscape SPKAC, signed by the issuer.
     * The subject is given; the public key is taken from the SPKAC.
     */
    public X509(X500Name subject, SPKAC spkac, X509 issuer, PrivateKey issuerKey,
                BigInteger serial, int daysUntilExpire) throws SignatureException {
        this();
        holder = subject;
        key = spkac.getPublicKey();
        setIssuerCertificate(issuer);
        this.issuer = (X500Name) issuer.getHolder();
        issuerPrivateKey = issuerKey;
        serialNo = serial;

		setValidity(daysUntilExpire);

        sign();
    }
   /**
     * Creates and signs an X.509 certificate valid from now for the given number of days.
     * @param subject certificate holder
     * @param key holder's public key
     * @param issuer certificate issuer
     * @param issuerKey issuer's private key (will be used to sign the certificate after construction)
     * @param serial certificate serial number
     * @param daysUntilExpire number of days from now until the certificate expires
     */
    public X509(X500Name subject, PublicKey key, X500Name issuer, PrivateKey issuerKey,
                                          BigInteger serial, int daysUntilExpire) throws SignatureException {
        this();
        holder = subject;
        
        this.key = key;
        this.issuer = issuer;
        issuerPrivateKey = issuerKey;
        serialNo = serial;

		setValidity(daysUntilExpire);

        sign();
    }
   /**
     * Creates and signs an X.509 certificate with the given validity period.
     * @param subject certificate holder
     * @param key holder's public key
     * @param issuer certificate issuer
     * @param issuerKey issuer's private key (will be used to sign the certificate after construction)
     * @param serial certificate serial number
     * @param notBeforeDate validity period start date
     * @param notAfterDate validity period end date
     */
    public X509(X500Name subject, PublicKey key, X500Name issuer, PrivateKey issuerKey,
                BigInteger serial, Date notBeforeDate, Date notAfterDate) throws SignatureException {
        this();
        holder = subject;
        this.key = key;
        this.issuer = issuer;
        issuerPrivateKey = issuerKey;
        serialNo = serial;
        this.notBeforeDate = notBeforeDate;
        this.notAfterDate = notAfterDate;

        sign();
    }
    /**
     * Only sets the flag; every getter calls this before reading fields.
     */
    protected void decode() {
        isDecoded = true;
    }
	/**
     * Signs the certificate with the issuer private key, using the default random bits source.
	 */
    public void sign() throws SignatureException {
		sign(RandomBitsSource.getDefault());
	}
	/**
     * Signs the certificate with the issuer private key.
     *
	 * @param rbs random bits source
     * @throws SignatureException if the issuer private key or the signature algorithm is not set
	 */
    public void sign(RandomBitsSource rbs) throws SignatureException {
        if (!isDecoded) {
            decode();
        }
		if (issuerPrivateKey == null) {
			throw new SignatureException("Cannot sign certificate, no issuer private key set");
        }
        // This must run before the algorithm check, because getTBSCert fills sigAlgID from the
        // private key's default when none is set, and throws if it still has none.
        ASN1Sequence tbsCertificate = getTBSCert();

		try {
            Signature sig = Signature.getInstance(issuerPrivateKey);
            if (sigAlgID == null) {
				throw new SignatureException("Cannot sign certificate, no signature algorithm set");
            }
            sig.setAlgID(sigAlgID);
		
			sig.setRandomBitsSource(rbs);
            // sign the DER encoding of the to-be-signed certificate
            byte[] tbsCertBytes = Utils.toBytes(tbsCertificate);
            sig.setDocument(tbsCertBytes);

			// The signature covers the cached tbsCert, so tbsCert must not be rebuilt after this
			// unless it is signed again.
			sigBytes = sig.sign();	
		}
		catch (AlgorithmIdentifierException e) {
			throw new SignatureException(e.toString());
		}

        // contents encoding has to be re-done
        reset();
	}
	/** Gets the signature bytes, signing the certificate first if no signature is set yet.
	 * 
     * @return sigBytes
     */
	public byte[] getSigBytes() throws SignatureException {
        if (!isDecoded) {
            decode();
        }
		
		// After any setter has called resetAll, this signs again, which needs the issuer private
		// key; a parsed certificate without one then throws a SignatureException.
		if (sigBytes == null) {
            // automatic, lazy certificate signing
			sign();
		}
		
        return sigBytes;
	}
    /** 
     * Reads the certificate from an input stream.
     */
    public void initialize(InputStream is) throws IOException {
        input(is);
    }
    /** Writes the encoded certificate (including signature) to an output stream. */
    public void save(OutputStream os) throws IOException {
        output(os);
    }
    /** Input, decoding all contents. */
    @Override
    public void input(InputStream is) throws IOException {

        ASN1SequenceInputStream certificate = new ASN1SequenceInputStream(is);
        // The tbsCertificate is kept exactly as read, so re-encoding and signature checks use
        // these contents instead of a sequence rebuilt by getTBSCert, which would leave out the
        // unique IDs.
        tbsCert = new ASN1Sequence(certificate);
		sigAlgID = new AlgorithmIdentifier(certificate);
		sigBytes = ASN1BitString.inputValue(certificate);
		certificate.terminate();
		
        ASN1SequenceInputStream tbsCertStream = 
                           new ASN1SequenceInputStream(Utils.toStream(tbsCert));
		
		// Version is optional and its value is discarded; getTBSCert writes version 2 (v3) only
		// when the set of extensions is not empty.
		if (tbsCertStream.getCurrentTag() == 0) {
			// decode version, ignoring
			ASN1ConstructedInputStream version = 
                new ASN1ConstructedInputStream(tbsCertStream);
			ASN1Integer.inputValue(version);
			version.terminate();
		}
		serialNo = ASN1Integer.inputValue(tbsCertStream);
		// The algorithm inside the tbsCertificate must equal the outer signatureAlgorithm, or
		// input fails with an IOException.
		if (!(new AlgorithmIdentifier(tbsCertStream).equals(sigAlgID))) {
			throw new IOException("Inconsistent signature algorithm IDs");
		}
		X500Name decodedIssuer = new X500Name(tbsCertStream);
		// An issuer set before input, for example through setIssuerCertificate, must match the
		// decoded issuer, or input fails with an IOException.
		if (issuer == null) {
			issuer = decodedIssuer;
		}
		else if (!(issuer.equals(decodedIssuer))) {
			throw new IOException("Expected issuer {" + issuer + "}, got issuer {" + decodedIssuer + "}");
		}
        ASN1SequenceInputStream validity = new ASN1SequenceInputStream(tbsCertStream);
		notBeforeDate = ASN1Date.inputValue(validity);
		notAfterDate = ASN1Date.inputValue(validity);
        validity.terminate();

        holder = new X500Name(tbsCertStream);
		key = CryptoUtils.inputSPKI(tbsCertStream);

        // skip the optional issuer and subject unique IDs
		if (tbsCertStream.getCurrentTag() == 1) {
            // The implicit tag is replaced with 3, the universal BIT STRING tag, so the value can
            // be read as a bit string. The unique IDs are not stored, so any later rebuild of the
            // tbsCertificate drops them.
            tbsCertStream.setCurrentTag(3);
            ASN1BitString.inputValue(tbsCertStream);
        }
		if (tbsCertStream.getCurrentTag() == 2) {
			tbsCertStream.setCurrentTag(3);
            ASN1BitString.inputValue(tbsCertStream);
        }

		if (tbsCertStream.getCurrentTag() == 3) {
			// decode extensions
            ASN1ConstructedInputStream extensionStream = 
                new ASN1ConstructedInputStream(tbsCertStream);
			extensions = new X509ExtensionSet(extensionStream);
			extensionStream.terminate();
		} else {
			extensions = null;
        }
		tbsCertStream.terminate();

        // contents encoding has to be re-done
        reset();
    }
    /** Input of a decoded ASN.1 sequence.
     */
    public void input(ASN1Sequence sequence) throws IOException {

        input(Utils.toStream(sequence));
    }
	/** Gets the ASN.1 tbsCertificate, building it if not set.
	 * 
	 * @return ASN.1 tbsCertificate
	 * @throws SignatureException if no signature algorithm is set
	 */
	private ASN1Sequence getTBSCert() throws SignatureException {
        if (!isDecoded) {
            decode();
        }
        if (tbsCert == null) {
			ASN1Sequence contents = new ASN1Sequence();
			// The version field is written only with extensions; without them it is omitted and
			// the DEFAULT v1 applies.
			if (extensions != null && extensions.size() > 0) {
				contents.addElement(new ASN1GenericConstructed(new ASN1Integer(2L), 0));
            }
            contents.addElement(new ASN1Integer(serialNo));
            // A null sigAlgID, for example after setIssuerPrivateKey(key), is replaced by the
            // key's default signing algorithm.
            if (sigAlgID == null && issuerPrivateKey != null) {
                // default to private key's default signing algorithm, if set
                sigAlgID = Signature.getInstance(issuerPrivateKey).getAlgID();
            }
            if (sigAlgID == null) {
                throw new SignatureException("Cannot build to-be-signed certificate, no signature algorithm set");
            }
            contents.addElement(sigAlgID);
			contents.addElement(issuer);
			ASN1Sequence validitySeq = new ASN1Sequence();
			// The year is taken in the default time zone, so the 2049 cutoff is local. For
			// example, 2050-01-01 00:30 local time in UTC+1 counts as 2050, although it is still
			// 2049 in UTC.
			Calendar calendar = Calendar.getInstance();
            calendar.setTime(notBeforeDate);
			Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(notAfterDate);

            // The flag is set for years from 2050 on, where X.509 validity dates change from
            // UTCTime to GeneralizedTime.
            validitySeq.addElement(new ASN1Date(notBeforeDate, calendar.get(Calendar.YEAR) > 2049));
            validitySeq.addElement(new ASN1Date(notAfterDate, calendar2.get(Calendar.YEAR) > 2049));
			contents.addElement(validitySeq);

            contents.addElement((X500Name) holder);

			contents.addElement(CryptoUtils.subjectPublicKeyInfo(key));

            if (extensions != null && extensions.size() > 0) {
				contents.addElement(new ASN1GenericConstructed(extensions, 3));
            }
            tbsCert = contents;

        }
        return tbsCert;
    }
    /** 
     * Constructs the contents of a certificate, lazily. Used for on-demand certificate encoding.
     */
    private ASN1Sequence toASN1Sequence() throws SignatureException {
		if (contents == null) {
            ASN1Sequence certificate = new ASN1Sequence();
            // getTBSCert comes first because it may fill sigAlgID, which is added next;
            // getSigBytes may sign lazily.
            certificate.addElement(getTBSCert());
            certificate.addElement(sigAlgID);
            certificate.addElement((new ASN1BitString(getSigBytes())));
            contents = certificate;
        }
        return contents;
    }
    private void reset() {
        contents = null;
    }
    /**
     * Called by every setter that changes signed content, so the next encoding rebuilds the
     * tbsCertificate and signs it again.
     */
    private void resetAll() {
        reset();
        tbsCert = null;
        sigBytes = null;
    }
    /** Output, encoding all contents needed. */
    @Override
    public void output(OutputStream os) throws IOException {
		try {
            toASN1Sequence().output(os);
        }
        catch (SignatureException se) {
            // SignatureException is not an IOException, so it is wrapped to fit the output
            // contract.
            throw new OutputGenerationException(se.toString());
		}
	}
    /** Gets length of the ASN.1 encoding of this certificate.
     *  @return length of current ASN.1 encoded contents in bytes
     */
    @Override
    public int length() {
		try {
            // Unchecked, because length() cannot declare SignatureException; this fails when lazy
            // signing fails.
            return toASN1Sequence().length();
		}
		catch (SignatureException e) {
    		throw new StreamableOutputException(e.toString());
        }
    }
    public byte[] getEncoded() {
		try {
			return Utils.toBytes(toASN1Sequence());
		}
        catch (SignatureException e) {
            throw new StreamableOutputException(e.toString());
		}
	}
    @Override
    public boolean verify() throws AuthenticationException {
		if (!isDecoded) {
            decode();
		}
		// Checks run in this order and stop at the first failure. Without an issuer certificate,
		// neither the signer nor the signature is checked, so the result rests on extensions,
		// dates and the CRL only.
		if (hasUnrecognizedCriticalExtension()) {
            return false;
		}
        if (!verifyCertDate()) {
            return false;
        }

		if (issuerCertificate != null) {
            if (!verifyCertSigner()) {
                return false;
            }
            // The certificate's issuer name must equal the issuer certificate's subject.
            if (!issuer.equals(issuerCertificate.getSubject())) {
                return false;
			}
			if (!verifyCertSignature()) {
					return false;
			}
		}
		if (issuerCRL != null) {
			if (!verifyCertCRL()) {
					return false;
			}
		}
        return true;
	}
    /** Checks that the issuer certificate may sign certificates. */
    private boolean verifyCertSigner() {
        if (!isDecoded) {
            decode();
        }
        // A missing extension does not prevent signing; only a present extension that denies it
        // does.
        BasicConstraintsExtension basicConstraints = (BasicConstraintsExtension) issuerCertificate.getExtension(PKIX.id_ce_basicConstraints);
        if (basicConstraints != null && !basicConstraints.getCA()) {
            return false;
		}
		KeyUsageExtension keyUsage = (KeyUsageExtension) issuerCertificate.getExtension(PKIX.id_ce_keyUsage);
		// usage flag 5 is keyCertSign, needed whether the extension is critical or not
		if (keyUsage != null && !keyUsage.hasUsageFlag(5)) {
			return false;
        }
        return true;
    }
    /** Checks that the current date lies within the validity period.
     */
    public boolean verifyCertDate() {
        if (!isDecoded) {
            decode();
        }
        Date now = new Date();
        // Both ends are inclusive: the certificate is valid at exactly notBeforeDate and at
        // exactly notAfterDate.
        return !(now.before(notBeforeDate) || now.after(notAfterDate));
    }
    /** Verifies the certificate signature with the issuer certificate's public key.
     */
    public boolean verifyCertSignature() throws AuthenticationException {
        if (!isDecoded) {
            decode();
        }
		if (issuerCertificate == null) {
            throw new IllegalStateException("Issuer certificate not set");
        }
        boolean verified;

        try {

            Signature sigVerifier = Signature.getInstance(new AlgorithmIdentifier(getSigAlgOID()));
            sigVerifier.setPublicKey(issuerCertificate.getPublicKey());
            byte[] tbsCertBytes = Utils.toBytes(getTBSCert());
            sigVerifier.setDocument(tbsCertBytes);
			// If no signature is held, getSigBytes first signs with the issuer private key, so the
			// signature being verified is a new one.
			sigVerifier.setSigBytes(getSigBytes());

        	verified = sigVerifier.verify();
        }
        catch (AuthenticationException ae) {
            verified = false;
		}
        catch (AlgorithmIdentifierException e) {
            throw new AuthenticationException(e.toString());
		}
        catch (InvalidKeyException e) {
            throw new AuthenticationException(e.toString());
        }
        catch (StreamableOutputException soe) {
            throw new AuthenticationException(soe.toString());
        }
        catch (SignatureException se) {
			throw new AuthenticationException(se.toString());
		}
        return verified;
    }
    /** Checks that the certificate is not revoked by the issuer CRL. */
    public boolean verifyCertCRL() {
        if (!isDecoded) {
            decode();
        }
		if (issuerCRL == null) {
            throw new IllegalStateException("Issuer CRL not set");
        }
        // Revocation is looked up by serial number only.
        return !issuerCRL.isRevoked(serialNo);
    }
	@Override
	public Entity getHolder() {
        if (!isDecoded) {
            decode();
        }
    	return holder;
	}
	public void setHolder(X500Name subject) {
		this.holder = subject;
		resetAll();
	}
    /** Returns subject's public key. */
	@Override
	public PublicKey getKey() {
		return getPublicKey();
	}
    /** Sets subject's public key. */
    public void setKey(PublicKey key) {
        setPublicKey(key);
	}
    /** Returns subject's public key. */
    @Override
    public PublicKey getPublicKey() {
        if (!isDecoded) {
            decode();
        }
    	return key;
    }
    /** Sets subject's public key. */
    public void setPublicKey(PublicKey key) {
        this.key = key;
		resetAll();
    }
    public Date getNotBeforeDate() {
        if (!isDecoded) {
            decode();
        }
		return notBeforeDate;
	}
    public void setNotBeforeDate(Date notBeforeDate) {
		this.notBeforeDate = notBeforeDate;
		resetAll();
	}
	public Date getNotAfterDate() {
        if (!isDecoded) {
            decode();
        }
    	return notAfterDate;
	}
	public void setNotAfterDate(Date notAfterDate) {
		this.notAfterDate = notAfterDate;
		resetAll();
	}
	public void setValidity(int daysUntilExpire) {
        notBeforeDate = new Date();
        notAfterDate = Utils.daysFrom(notBeforeDate, daysUntilExpire);
        resetAll();
    }
    /** Gets the subject name.
	 */
    public X500Name getSubject() {
        if (!isDecoded) {
            decode();
        }
        return (X500Name) holder;
    }
    /** Sets the subject name.
	 */
    public void setSubject(X500Name subject) {
        this.holder = subject;
        resetAll();
    }
    /** Gets the issuer name.
     */
    public X500Name getIssuer() {
        if (!isDecoded) {
            decode();
        }
    	return issuer;
	}
	public void setIssuer(X500Name issuer) {
		this.issuer = issuer;
        // The issuer field is already replaced when this throws for a CRL issuer that differs.
        if (issuerCRL != null && !issuer.equals(issuerCRL.getIssuer())) {
	        throw new IllegalStateException("Certificate issuer does not match CRL issuer");
		}
		resetAll();
	}
	public void setIssuerCertificate(X509 certificate) {
		issuerCertificate = certificate;
        // The issuer name is taken from the issuer certificate only if none is set, and no cache
        // is reset here.
        if (issuer == null) {
			setIssuer(certificate.getSubject());
		}
    }
	public void setIssuerPrivateKey(PrivateKey privateKey) {
        // Passing null clears sigAlgID, so getTBSCert later picks the key's default algorithm.
        setIssuerPrivateKey(privateKey, null);
    }
	public void setIssuerPrivateKey(PrivateKey privateKey, AlgorithmIdentifier algID) {
        issuerPrivateKey = privateKey;
        setSigAlgID(algID);
    }
    /** Sets signing algorithm ID. Does not check consistency of signing algorithm with
     * associated private key.
     */
    public void setSigAlgID(AlgorithmIdentifier algID) {
        sigAlgID = algID;
        resetAll();
    }
	public void setIssuerCRL(CRL issuerCRL) {
        if (!isDecoded) {
            decode();
        }
        this.issuerCRL = issuerCRL;
        // The CRL is stored before the check and is not part of the encoding, so no reset is
        // needed.
        if (issuer != null && !issuer.equals(issuerCRL.getIssuer())) {
            throw new IllegalStateException("CRL issuer does not match certificate issuer");
        }
    }
    public BigInteger getSerialNo() {
        if (!isDecoded) {
            decode();
        }
    	return serialNo;
	}
	public void setSerialNo(BigInteger serialNo) {
		this.serialNo = serialNo;
		resetAll();
	}
	public boolean hasUnrecognizedCriticalExtension() {
        if (!isDecoded) {
            decode();
        }
		if (extensions != null && extensions.hasUnrecognizedCriticalExtension()) {
			return true;
        }
		else {
            return false;
        }
    }
	public Vector getExtensions() {
        if (!isDecoded) {
            decode();
        }
		return extensions != null ? extensions.getExtensions() : null;
    }
	public X509ExtensionSet getExtensionSet() {
        if (!isDecoded) {
            decode();
		}
		return extensions;
    }
    public X509Extension getExtension(ASN1ObjectID oid) {
        if (!isDecoded) {
            decode();
        }
		return extensions != null ? extensions.getExtension(oid) : null;
    }
    public void setExtensions(Vector v) {
        setExtensions(new X509ExtensionSet(v));
	}
	public void setExtensions(X509ExtensionSet es) {
		extensions = es;
		resetAll();
	}
	public void addExtension(X509Extension ex) {
        if (!isDecoded) {
            decode();
        }
        if (extensions == null) {
			extensions = new X509ExtensionSet();
        }
		extensions.addExtension(ex);
		resetAll();
	}
	/**
	 * Gets X509Attributes.
	 */
	public X509Attributes getAttributes() {
        if (!isDecoded) {
            decode();
        }
		return extensions != null ? X509Attributes.fromExtensionSet(extensions, X509Attributes.CERTIFICATE) : new X509Attributes();
    }
	/**
	 * Sets X509Attributes. The extensions become those built from the attributes,
     * followed by any extensions already set.
	 */
	public void setAttributes(X509Attributes attr) {
        if (!isDecoded) {
            decode();
        }
        X509ExtensionSet oldExtensions = extensions;
        // Extensions built from the attributes come first, followed by all previously set
        // extensions.
        extensions = X509Attributes.toExtensionSet(attr);
        if (oldExtensions != null) {
            Enumeration ex = oldExtensions.getExtensions().elements();
            while (ex.hasMoreElements()) {
                extensions.addExtension((X509Extension) ex.nextElement());
            }
        }
        resetAll();
    }
	/**
	 * Gets MD5 fingerprint of certificate.
	 */
	public byte[] getFingerprint() {
        if (!isDecoded) {
            decode();
        }
        try {
            // The digest instance is transient, so it is created again after deserialization.
            if (md5 == null) {
                md5 = MessageDigest.getInstance(AlgID.md5);
            }
            // The fingerprint covers the full encoding, including the signature, so it may trigger
            // lazy signing.
            return md5.computeDigest(Utils.toBytes(this.toASN1Sequence()));
        }
        catch (AlgorithmIdentifierException e) {
            throw new IllegalStateException("MD5 class not found. " + e.toString());
        }
        catch (SignatureException e) {
            throw new IllegalStateException(e.toString());
        }
    }
    /**
     * Computes a certificate ID as the digest of the issuer name and serial number strings,
     * using the digest given by the caller.
     */
    public static byte [] getCertID(X500Name issuer, BigInteger serialNo, 
            MessageDigest md) {
        // init discards any earlier state of the caller's digest. The ID depends on the string
        // form of the issuer and on the decimal form of the serial number.
        md.init();
        md.updateASCII(issuer.toString());
        md.updateASCII(serialNo.toString());
        md.computeCurrent();
        return md.getDigestBits();
    }
    /**
     * Computes the certificate ID of this certificate, using the digest given by the caller.
     */
    public byte[] getCertID(MessageDigest md) {
        if (!isDecoded) {
            decode();
        }
        return getCertID(this.issuer, this.serialNo, md);
    }
	/**
     * The OID of the signature algorithm of this certificate.
	 */
	public ASN1ObjectID getSigAlgOID() {
        try {
        	// Called for its side effect of choosing a default sigAlgID from the issuer private
        	// key.
        	getTBSCert();
		}
        catch (SignatureException se) {
            throw new IllegalStateException(se.toString());
        }
        if (this.sigAlgID != null) {
    		return sigAlgID.getOID();
        }
        else {
            throw new IllegalStateException("Signature algorithm not defined");
        }
    }
	/**
     * The signature algorithm OID of this certificate in compact string form.
	 * 
     * @return signature algorithm OID as a compact string
     */
    public String getSigAlgString() {
        return getSigAlgOID().toStringCompact();
    }
    /** Verify a signature over detached document bytes with the subject's public key.
     */
    public boolean verifySignature(byte[] document, byte[] signatureBytes)
            throws AuthenticationException {
        if (!isDecoded) {
            decode();
        }
        // The subject's key is used here, not the issuer's.
        return CryptoUtils.verifySignature(key, document, signatureBytes);
    }
    /** Verify a signature over detached document bytes with the subject's public key,
     * using a specified signature algorithm ID.
     */
    public boolean verifySignature(byte [] document, byte[] signatureBytes, AlgorithmIdentifier signAlgID)
            throws AuthenticationException {
        if (!isDecoded) {
            decode();
        }
        Signature sig = null;
        try {
            sig = Signature.getInstance(signAlgID);
            sig.setPublicKey(key);
            sig.setDocument(document);
            sig.setSigBytes(signatureBytes);
            return sig.verify();
		}
        catch (AlgorithmIdentifierException ae) {
            throw new AuthenticationException(ae.toString());
        }
        catch (InvalidKeyException ike) {
			throw new AuthenticationException(ike.toString());
		}
	}
	
    /**
     * Checks equality of a generic object
     */
    @Override
    public boolean equals(Object o) {
        if (!isDecoded) {
            decode();
        }
        if (o != null && o instanceof X509) {
            return equals((X509) o);
        }
        return false;
    }
    private boolean equals(X509 x509) {
        if (!isDecoded) {
            decode();
        }
        // Equality is byte equality of the full encodings, so encoding either side may sign
        // lazily.
        byte [] x509bytes = Utils.toBytes(this);
        byte [] x509bytesCheck = Utils.toBytes(x509);
        return Utils.areEqual(x509bytes, x509bytesCheck);
    }
	
    /**
     * Computes a hash code.
     */

    @Override
    public int hashCode() {
        if (!isDecoded) {
            decode();
        }
        byte[] buffer = Utils.toBytes(this);
        // Built from the same encoding as equals, which keeps the two consistent; the String uses
        // the platform default charset.
        return (new String(buffer)).hashCode();
    }

    /**
	 * Prints a nicely formatted representation of the certificate.
	 */

	@Override
	public String toString() {
        if (!isDecoded) {
            decode();
        }
        String s = "";
		s += "{ fingerprint = " + Utils.toHexString(getFingerprint());
		s += ", notBefore = " + notBeforeDate;
		s += ", notAfter = " + notAfterDate;
		s += ", holder = " + holder;
		s += ", issuer = " + issuer;
		s += ", serialNo = " + serialNo;
		s += ", sigAlgOID = " + getSigAlgString();
		s += ", key = " + key;
		if (extensions != null && extensions.size() > 0) {
			s += ", extensions = {";
			Enumeration ex = extensions.getExtensions().elements();
			// b stays false for the first element only, so separators go between elements.
			for (boolean b = false; ex.hasMoreElements(); b = true) {
				if (b) {
					s += ", ";
                }
				s += ex.nextElement();
			}
			
			s += " }";
		}
		return s + " }";
    }
    /**
     * Writes the object to an output stream.
     *
     * @param out the stream to write the object to
     * @exception IOException Includes any I/O exceptions that occur
     */

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The full encoding is written as one byte-array object, which readExternal reads back.
        byte[] encoded = Utils.toBytes(this);
        out.writeObject(encoded);
    }

    /**
     * Reads the object from a stream.
     *
     * @param in the stream to read data from in order to restore the object
     * @exception IOException if I/O errors occur
     * @exception ClassNotFoundException If the class for an object being
     *              restored cannot be found.
     */

    @Override
    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {

        byte[] encoded = null;
        try {
            encoded = (byte[]) in.readObject();
        }
        catch (ClassCastException e) {
            // A non-byte-array object in the stream is reported as invalid input rather than a
            // ClassCastException.
            throw new InvalidInputException(e);
        }
        input(new UnsyncByteArrayInputStream(encoded));
    }
}
