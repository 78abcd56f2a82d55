/*
 * Builds, signs, parses and checks an X.509 version 2 certificate revocation list held as an ASN.1
 * structure. Setters store fields and call reset, which drops the cached to-be-signed sequence,
 * the signature bytes and the full encoding. The next output, length, getEncoded or
 * verifySignature call rebuilds the to-be-signed part in getTBSCertList, signs it through
 * getSigBytes when no signature is cached, and wraps both with the algorithm ID in toASN1Sequence.
 * Parsing goes the other way: input keeps the received to-be-signed sequence and signature as they
 * are, then reads fields out of that sequence. Revoked entries sit in a Hashtable keyed by serial
 * number, with a Vector of the same serial numbers giving their order.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <code><strong>CRL</strong></code> represents an 
 * ASN.1 X.509 Version 2 CRL.
 *
 */

public class CRL implements ASN1Object {
	/* CertificateList */
	private ASN1Sequence tbsCertList = null; /* Sequence
									* {(extVer) + (alg) + issuer + thisUpdate + (nextUpdate) + crls + (ext)}
									*/
	private AlgorithmIdentifier sigAlgID = null;
	/**
	 * Null until sign runs or input reads a signature; getSigBytes signs on demand while it is
	 * null, and reset sets it back to null.
	 */
	private byte[] sigBytes = null;

	/* TBS CertList */
		private X500Name issuer;

		/**
		 * Defaults to the time of construction, so a CRL built without setDates still has a start
		 * date to encode and check.
		 */
		private Date thisUpdate = new Date();
		/**
		 * Null means the CRL has no next-update date: it is left out of the encoding and
		 * verifyDate sets no upper bound.
		 */
		private Date nextUpdate = null;

		/**
		 * Keyed by serial number; always null or non-null together with serialNos.
		 */
		private Hashtable revokedCertificates = null;
		/**
		 * Holds the serial numbers in output order; each appears once, and the last entry added
		 * for a serial number goes to the end.
		 */
		private Vector serialNos = null;

		/**
		 * Null or empty means no [0] extensions are encoded, and the version field is then written
		 * only if some revoked entry has extensions.
		 */
		private X509ExtensionSet extensions = null;
	
	/**
	 * Used by sign; when no sigAlgID is set, getTBSCertList also derives the algorithm from this
	 * key.
	 */
	private PrivateKey privKey;
	/**
	 * The key verifySignature checks the signature against; set directly or from an issuer
	 * certificate.
	 */
	private PublicKey pubKey;

	private X509 issuerCert;

	/**
	 * Cached full encoding, cleared by reset and after each sign so that fresh signature bytes are
	 * picked up on the next build.
	 */
	private ASN1Sequence contents = null; /* Sequence
										   * {tbsCertList + sigAlgID + sigBytes}
										   */
	
	public CRL() {}
	
	public CRL(InputStream in) throws IOException {
		this();
		input(in);
	}
	
	public CRL(File crlFile) throws IOException {
		this();
		FileInputStream crlIn = new FileInputStream(crlFile);
		// The stream is opened in this constructor, so it is closed here as well, even when
		// parsing throws.
		try {
			input(crlIn);
		} finally {
			crlIn.close();
		}
	}
	
	public CRL(URL crlURL) throws IOException {
		this();
		InputStream crlIn = crlURL.openStream();
		try {
			input(crlIn);
		} finally {
			crlIn.close();
		}
	}
	
	/**
	 * No issuer is preset on this path, so input accepts whatever issuer the sequence names.
	 */
	public CRL(ASN1Sequence asS) throws IOException {
		input(asS);
	}
	
	/**
	 * Presets issuer and public key, so a later input rejects a CRL naming a different issuer and
	 * verifySignature checks against this certificate's key.
	 */
	public CRL(X509 issuerCert) {
		setIssuer(issuerCert.getSubject());
		setPublicKey(issuerCert.getPublicKey());
	}

	public CRL(X509 issuerCert, InputStream crlIn) throws IOException {
		this(issuerCert);
		input(crlIn);
	}
	
	public CRL(X509 issuerCert, File crlFile) throws FileNotFoundException, IOException {
		this(issuerCert);
		FileInputStream crlIn = new FileInputStream(crlFile);
		try {
			input(crlIn);
		} finally {
			crlIn.close();
		}
	}
	
	public CRL(X509 issuerCert, URL crlURL) throws IOException {
		this(issuerCert);
		InputStream crlIn = crlURL.openStream();
		try {
			input(crlIn);
		} finally {
			crlIn.close();
		}
	}
	
	public CRL(X509 issuerCert, ASN1Sequence asS) throws IOException {
		this(issuerCert);
		input(asS);
	}
	
	public CRL(X500Name issuer,
				PrivateKey signingKey,
				Date thisUpdate,
				Date nextUpdate,
				Vector revokedCertificates) {
		this(issuer, signingKey);
		setDates(thisUpdate, nextUpdate);
		setRevokedCertificates(revokedCertificates);
	}
	
	public CRL( X500Name issuer,
				PrivateKey signingKey,
				int expire) {
		this(issuer, signingKey);
		// A zero or negative expire keeps thisUpdate at construction time and leaves nextUpdate
		// null.
		if (expire > 0) {
			setDates(expire);
		}
	}
	
	public CRL( X500Name issuer,
				PrivateKey signingKey) {
		setIssuer(issuer);
		setPrivateKey(signingKey);
	}
	
	public void setIssuer(X500Name issuer) {
		this.issuer = issuer;
		reset();
	}
	
	public void setIssuerCertificate(X509 issuerCert) {
		// Unlike setIssuer, this does not reset cached output, and it keeps an issuer already set
		// instead of replacing it.
		this.issuerCert = issuerCert;
		if (issuer == null) {
			issuer = issuerCert.getSubject();
		}
		setPublicKey(issuerCert.getPublicKey());
	}
	
	public X500Name getIssuer() {
		return issuer;
	}
	
	public void setPublicKey(PublicKey pubKey) {
		this.pubKey = pubKey;
	}
	
	public void setPrivateKey(PrivateKey privKey) {
		setPrivateKey(privKey, null);
	}
	
	public void setPrivateKey(PrivateKey privKey, AlgorithmIdentifier sigAlgID) {
		this.privKey = privKey;
		// A null sigAlgID defers the choice to getTBSCertList, which asks Signature for the
		// algorithm matching privKey.
		setSigAlgID(sigAlgID);
	}
	
	public void setSigAlgID(AlgorithmIdentifier sigAlgID) {
		this.sigAlgID = sigAlgID;
		reset();
	}
	
	public Date getDate() {
		return thisUpdate;
	}
	
	public Date getNextDate() {
		return nextUpdate;
	}
	
	/**
	 * Entries come back in serialNos order; null when no list was set.
	 */
	public Vector getRevokedCertificates() {
		Vector revokedVector = null;
		if (revokedCertificates != null) {
			// A fresh Vector is built on each call, so adding or removing entries in it leaves
			// this CRL's list unchanged.
			revokedVector = new Vector();
			for (Enumeration it = serialNos.elements(); it.hasMoreElements();) {
				revokedVector.addElement(revokedCertificates.get(it.nextElement()));

			}
		}
		
		return revokedVector;
	}
	
	public Enumeration revokedSerialNos() {
		// Returns an empty enumeration instead of null, so toString and
		// hasUnrecognizedCriticalExtension can loop without a null check.
		return (serialNos != null)
					? serialNos.elements()
					: (new Vector()).elements();
	}
	
	public void setRevokedCertificates(Vector revokedCertificates) {
		// A null or empty vector changes nothing: the previous list stays and caches are not
		// reset.
		if ((revokedCertificates != null) && (revokedCertificates.size() > 0)) {
			this.revokedCertificates = new Hashtable();
			this.serialNos = new Vector();
			for (Enumeration it = revokedCertificates.elements(); it.hasMoreElements();) {
				RevokedCertificate rc = (RevokedCertificate) it.nextElement();
				// Hashtable.put returns the entry it replaced; a repeated serial loses its old
				// position and is re-added at the end, so serials 5, 7, 5 give order 7, 5 with the
				// second 5 entry kept.
				if (this.revokedCertificates.put(rc.getSerialNo(), rc) != null) { // to deal with duplicate serial nos
					serialNos.removeElement(rc.getSerialNo());
				}
				serialNos.addElement(rc.getSerialNo());
			}
			reset();
		}
	}
	
	public void setDate(Date thisUpdate) {
		this.thisUpdate = thisUpdate;
		reset();
	}
	
	public void setDates(Date thisUpdate, Date nextUpdate) {
		this.thisUpdate = thisUpdate;
		this.nextUpdate = nextUpdate;
		reset();
	}
	
	public void setDates(int expire) {
		// thisUpdate becomes now and nextUpdate comes from Utils.daysFromNow(expire).
		setDates(new Date(), Utils.daysFromNow(expire));
	}
	
	public void addCertificate(BigInteger serialNo) {
		// The revocation date is the current time.
		addCertificate(serialNo, new Date());
	}
	
	public void addCertificate(BigInteger serialNo, Date revocationDate) {
		addCertificate(new RevokedCertificate(serialNo, revocationDate));
	}
	
	public void addCertificate(RevokedCertificate rc) {
		// Both collections are created together, keeping them null or non-null as a pair.
		if (revokedCertificates == null) {
			revokedCertificates = new Hashtable();
			serialNos = new Vector();
		}
		if (revokedCertificates.put(rc.getSerialNo(), rc) != null) { // to deal with duplicate serial nos
			serialNos.removeElement(rc.getSerialNo());
		}
		serialNos.addElement(rc.getSerialNo());
		reset();
	}
	
	public void setAttributes(X509Attributes attrs) {
		X509ExtensionSet extAttrs = X509Attributes.toExtensionSet(attrs);
		
		// Extensions already set are appended after those converted from attrs, and the combined
		// set replaces the old one.
		if (extensions != null) {
			Vector v = extensions.getExtensions();
			for (int i = 0, size = v.size(); i < size; i++) {
				extAttrs.addExtension((X509Extension)v.elementAt(i));
			}
		}
		
		setExtensions(extAttrs);
	}
	
	public Vector getExtensions() {
		return (extensions != null) ? extensions.getExtensions() : null;
	}
	
	public X509ExtensionSet getExtensionSet() {
		return extensions;
	}
	
	public X509Extension getExtension(ASN1ObjectID oid) {
		return (extensions != null) ? extensions.getExtension(oid) : null;
	}
	
	public void setExtensions(Vector extensions) {
		setExtensions(new X509ExtensionSet(extensions));
	}
	
	public void setExtensions(X509ExtensionSet extensions) {
		this.extensions = extensions;
		reset();
	}
	
	public void addExtension(X509Extension extension) {
		if (this.extensions == null) {
			this.extensions = new X509ExtensionSet();
		}
		this.extensions.addExtension(extension);
		reset();
	}
	
    /**
     * Returns the revoked certificate with the passed in serial number,
     * if it is present.
     *
     * @param serialNo the serial number of interest.
     * @return the certificate with the passed in serial number or null
     *      if the certificate with the passed in serial number is not
     *      in the CRL.
     */
    public RevokedCertificate getRevokedCertificate(BigInteger serialNo) {
        return (revokedCertificates != null)
                ? (RevokedCertificate)revokedCertificates.get(serialNo)
                : null;
    }
    
    /**
     * Returns the revocation date of the passed in serial number.
     *
     * @param serialNo the serial number of interest.
     * @return the date the certificate with serial number "serialNo"
     *      was revoked or null if the certificate with
     *      the passed in serial number is not in the CRL.
     */
    public Date revocationDate(BigInteger serialNo) {
		RevokedCertificate revoked = getRevokedCertificate(serialNo);
        return (revoked != null) ? revoked.getRevocationDate() : null;
    }
    
    /**
     * Returns true if the passed in serial number is present in the CRL.
     *
     * @param serialNo the serial number in question.
     * @return true if the passed in serial number is in the CRL false otherwise.
     */
    public boolean isRevoked(BigInteger serialNo) {
        return (getRevokedCertificate(serialNo) != null);
    }
	
	public boolean hasUnrecognizedCriticalExtension() {
		if ((extensions != null) && extensions.hasUnrecognizedCriticalExtension()) {
			return true;
		}
		// Entry extensions count too: an unrecognized critical extension on any revoked entry also
		// makes verification fail.
		if (revokedCertificates != null) { // search the revoked entries
			for (Enumeration it = revokedSerialNos(); it.hasMoreElements();) {
		        RevokedCertificate revoked = getRevokedCertificate((BigInteger) it.nextElement());
		        if (revoked != null) {
	                X509ExtensionSet extensions = revoked.getExtensionSet();
	                if ((extensions != null) && extensions.hasUnrecognizedCriticalExtension()) {
	                    return true;
	                }
		        }
			}
		}
		return false;
	}
	
	public boolean verify()	throws AuthenticationException {

		// Checks run in this order, extensions, then the validity window, then the signature; the
		// first failure returns false without running the rest.
		if (hasUnrecognizedCriticalExtension()) { // cannot verify...
			return false;
		}
		
		if (!verifyDate()) {
			return false;
		}
		if (!verifySignature()) {
			return false;
		}
		return true;
	}
	
	public boolean verifyDate() {
		Date now = new Date();
		// A CRL whose thisUpdate is still in the future fails, and a null nextUpdate leaves no
		// upper limit.
		if (now.before(thisUpdate)) return false;
		if ((nextUpdate != null) && now.after(nextUpdate)) return false;
		return true;
	}
	
	public boolean verifySignature() throws AuthenticationException {
		try {
			// For a parsed CRL, toASN1Sequence reuses the received to-be-signed sequence and
			// signature bytes, so nothing is re-signed; for a built CRL with no cached signature
			// it signs first, which needs privKey.
			return (CryptoUtils.verifySignedASN1(toASN1Sequence(), pubKey));
		} catch (SignatureException e) {
			throw new AuthenticationException(e.toString());
		}
	}
	
	public void sign() throws SignatureException {
		sign(RandomBitsSource.getDefault());
	}
	
	public void sign(RandomBitsSource rbs) throws SignatureException {
		// Must run before Signature.getInstance, because it fills sigAlgID from privKey when none
		// was set.
		ASN1Sequence tbs = getTBSCertList();
		Signature sig;
		try {
			sig = Signature.getInstance(sigAlgID);
			sig.setPrivateKey(privKey);
			sig.setRandomBitsSource(rbs);
			sig.setDocument(Utils.toBytes(tbs));
			sigBytes = sig.sign();
        } catch (AlgorithmIdentifierException e) {
        	throw new SignatureException(e.toString());
		} catch (InvalidKeyException e1) {
			throw new SignatureException(e1.toString());
		} finally {
			// Clears the cached full encoding so the next toASN1Sequence is rebuilt around the
			// current sigBytes.
			resetContents();
		}
	}
	
	public byte[] getSigBytes() throws SignatureException {
		// Any reset sets sigBytes to null, so the next call signs the current contents.
		if (sigBytes == null) sign();
		return sigBytes;
	}
	
	private ASN1Sequence getTBSCertList() {
		if (tbsCertList == null) {
			ASN1Sequence tbsCertList = new ASN1Sequence();
			// The break leaves the block at the first entry with extensions, so at most one
			// version integer is added; the integer 1 marks version 2, and with no extensions
			// anywhere the field is omitted.
			extensionsPresentCheck: /* version is written if the CRL or any of its entries has extensions */ {
				if ((extensions != null) && (extensions.size() > 0)) {
					tbsCertList.addElement(new ASN1Integer(1L));
				} else if ((revokedCertificates != null) && (revokedCertificates.size() > 0)) {
					for (Enumeration en = serialNos.elements(); en.hasMoreElements();) {
						RevokedCertificate rc = (RevokedCertificate)revokedCertificates.get(en.nextElement());
						if ((rc.getExtensions() != null) && (rc.getExtensions().size() > 0)) {
							tbsCertList.addElement(new ASN1Integer(1L));
							break extensionsPresentCheck;
						}
					}
				}
			}

			if (sigAlgID == null) {
				try {
					sigAlgID = Signature.getInstance(privKey).getAlgID();
				} catch (SignatureException e) {
					throw new IllegalStateException(e.toString());
				} catch (NullPointerException e) { // neither sigAlgID nor privKey is set
					throw new IllegalStateException("Issuer signing key must be set befor output");
				}
			}
			tbsCertList.addElement(sigAlgID);
			tbsCertList.addElement(issuer);
			Calendar cal = Calendar.getInstance();
			cal.setTime(thisUpdate);
			// Dates in years up to 2049 get the false flag and later ones true, so 2049-12-31
			// takes false and 2050-01-01 takes true; the year is read through a Calendar in the
			// default time zone.
			if (cal.get(Calendar.YEAR) > 2049) {
				tbsCertList.addElement(new ASN1Date(thisUpdate, true));
			} else {
				tbsCertList.addElement(new ASN1Date(thisUpdate, false));
			}
			if (nextUpdate != null) {
				cal.setTime(nextUpdate);
				if (cal.get(Calendar.YEAR) > 2049) {
					tbsCertList.addElement(new ASN1Date(nextUpdate, true));
				} else {
					tbsCertList.addElement(new ASN1Date(nextUpdate, false));
				}
			}
			if ((revokedCertificates != null) && (revokedCertificates.size() > 0)) {
				ASN1Sequence revokedCertsSeq = new ASN1Sequence();
				// Entries are written in serialNos order, so parsing and rebuilding keep the
				// received order, apart from duplicate serials moving to the end.
				for (Enumeration en = serialNos.elements(); en.hasMoreElements();) {
					revokedCertsSeq.addElement((RevokedCertificate)revokedCertificates.get(en.nextElement()));
				}
				tbsCertList.addElement(revokedCertsSeq);
			}
			if ((extensions != null) && (extensions.size() > 0)) {
				// Extensions go under context tag [0], which input looks for with its tag-0 check.
				tbsCertList.addElement(new ASN1GenericConstructed(extensions, 0));
			}
			
			// Assigned only after the whole sequence is built, so an exception above leaves the
			// cache empty.
			this.tbsCertList = tbsCertList;
		}
		
		return tbsCertList;
	}
	
	public ASN1Sequence outputASN1() throws IOException {
		try {
			return toASN1Sequence();
		} catch (SignatureException e) {
			throw new OutputGenerationException(e.toString());
		}
	}
	
	private ASN1Sequence toASN1Sequence() throws SignatureException {
		if (contents == null) {
			ASN1Sequence contents = new ASN1Sequence();
			// getTBSCertList runs before sigAlgID is added, since it may be what fills sigAlgID
			// in.
			contents.addElement(getTBSCertList());
			contents.addElement(sigAlgID);
			contents.addElement(new ASN1BitString(getSigBytes()));
			this.contents = contents;
		}
		
		return contents;
	}
	
	/**
	 * Output the CRL's encoding on the passed in stream.
	 *
	 * @param out the stream to write the CRL's encoding.
	 *
	 * @throws IOException if there is some issue writing to the underlying stream.
	 */
	public void output(OutputStream out) throws IOException {
		try {
			toASN1Sequence().output(out);
		} catch (SignatureException e) {
			throw new OutputGenerationException(e.toString());
		}
	}
	
	public void input(InputStream stream) throws IOException {
		// Clears caches before anything is read; sigAlgID and sigBytes are then overwritten from
		// the stream.
		reset();
		
		ASN1SequenceInputStream is = new ASN1SequenceInputStream(stream);
		
		// The to-be-signed sequence is kept as read, so the signature is later checked against
		// these received bytes rather than a rebuilt encoding.
		tbsCertList = new ASN1Sequence(is); 
				
		sigAlgID = new AlgorithmIdentifier(is);
		sigBytes = ASN1BitString.inputValue(is);
		is.terminate();
		
		// Reads the fields back out of the stored sequence.
		ASN1SequenceInputStream tbs = new ASN1SequenceInputStream(Utils.toStream(tbsCertList));
		if (tbs.getCurrentTag() == 2) { // INTEGER: optional version
			// The version value is read and discarded; which optional fields are present is
			// decided by tags instead.
			ASN1Integer.inputValue(tbs);
			
		}
				
		AlgorithmIdentifier algID = new AlgorithmIdentifier(tbs);
		// The algorithm inside the signed part must equal the outer one, or parsing fails.
		if (!algID.equals(sigAlgID)) {
			throw new IOException("Inconsistent signature algorithm IDs");
		}
		X500Name inputIssuer = new X500Name(tbs);
        // An issuer set beforehand, as from an issuer certificate, must match the parsed one; with
        // none set the parsed issuer is taken.
        if (issuer == null) {
            issuer = inputIssuer;
        } else if (!issuer.equals(inputIssuer)) {
            throw new IOException("Expected issuer {" + issuer
                                    + "}, got issuer {" + inputIssuer + "}");
        }
		
		thisUpdate = ASN1Date.inputValue(tbs);
		// nextUpdate is optional, so it is read only when the next tag is a date type.
		if (tbs.getCurrentTag() == 23 || tbs.getCurrentTag() == 24) { // UTCTime or GeneralizedTime
			nextUpdate = ASN1Date.inputValue(tbs);
		} else {
			nextUpdate = null;
		}
		if (tbs.getCurrentTag() == ASN1.SEQUENCE) { // SEQUENCE of revoked certificates
			ASN1SequenceInputStream revokedCertsSeq = new ASN1SequenceInputStream(tbs);
			revokedCertificates = new Hashtable();
			serialNos = new Vector();
			while (revokedCertsSeq.hasMoreData()) {
				RevokedCertificate revoked = new RevokedCertificate(revokedCertsSeq);
				// Same duplicate rule as addCertificate: the later entry wins and its serial moves
				// to the end.
				if (revokedCertificates.put(revoked.getSerialNo(), revoked) != null) { // duplicate serial no
					serialNos.removeElement(revoked.getSerialNo());
				}
				serialNos.addElement(revoked.getSerialNo());
			}
			
			revokedCertsSeq.terminate();
		} else {
			revokedCertificates = null;
			serialNos = null;			
		}
		
		if (tbs.getCurrentTag() == 0) { // [0] extensions
			ASN1ConstructedInputStream crlExt = 
			new ASN1ConstructedInputStream(tbs);
			extensions = new X509ExtensionSet(crlExt);
			crlExt.terminate();
		} else {
			extensions = null;
		}

		tbs.terminate();
	}
	
	private void input(ASN1Sequence contents) throws IOException {
		// Encodes the sequence to a stream and parses it back through the stream form of input.
		input(Utils.toStream(contents));
	}
	
	private void reset() {
		// Called by every setter that changes signed content; dropping sigBytes as well means the
		// next output signs again.
		resetContents();
		tbsCertList = null;
		sigBytes = null;
	}
	
	private void resetContents() {
		contents = null;
	}
	
	public int length() {
		try {
			// Computing the length may sign the CRL, and signing errors come out as an unchecked
			// StreamableOutputException.
			return toASN1Sequence().length();
		} catch (SignatureException e) {
			throw new StreamableOutputException(e.toString());
		}
	}
	
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof CRL) {
			return equals((CRL)obj);
		}
		return false;
	}
	
	/**
	 * Return true if the passed in crl and this one claim to be the same crl.
	 *
	 * @param other the CRL to be matched against this one.
	 * @return true if other should be considered equivalent to this one, false otherwise.
	 */
	private boolean equals(CRL other) {
		// Compares full encodings, so either side may be signed on the spot if it has no cached
		// signature, which needs its key.
		return Utils.areEqual(Utils.toBytes(this), Utils.toBytes(other));
	}
	
	/**
	 * A hash of the full encoding, consistent with equals.
	 */
	public int hashCode() {
		return Arrays.hashCode(Utils.toBytes(this));
	}
	
	/**
	 * Utility function for printing this crl.
	 */
	public String toString() {
		String crlString = "issuer = " + issuer + ", thisUpdate = " + thisUpdate;
		if (nextUpdate != null) {
			crlString += ", nextUpdate = " + nextUpdate;
		}
		
		crlString += ", revokedCertificates = {";
		for(Enumeration it = revokedSerialNos(); it.hasMoreElements();) {
			// revokedSerialNos yields nothing while the list is null, so this lookup only runs
			// when revokedCertificates is set.
			RevokedCertificate rc = (RevokedCertificate)revokedCertificates.get(it.nextElement());
			crlString += "(" + rc + ")";
			if (it.hasMoreElements()) {
				crlString += ", ";
			}
		}
		crlString += "}";
		
		if (extensions != null && extensions.size() > 0) {
			crlString += ", extensions = " + extensions;
		}

		return crlString;
	}
	
	public byte[] getEncoded() {
		try {
			return Utils.toBytes(toASN1Sequence());
		} catch (SignatureException e) {
			throw new StreamableOutputException(e.toString());
		}
	}

}
