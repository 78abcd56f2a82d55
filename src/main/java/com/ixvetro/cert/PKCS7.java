/*
 * Reads, builds, signs and checks a PKCS#7 signedData structure that carries certificates, CRLs
 * and at most one RSA SignerInfo. input parses a structure into the fields, and outputASN1 encodes
 * the fields back into a sequence cached in contents; addCertificate, addCRL and sign clear that
 * cache. To verify, call input first, then setSigner or setPublicKey, then setDocument, then
 * verify. The order matters because the Signature object is built from the key together with
 * either the authenticated attribute bytes or the document. Digest and signature algorithms are
 * mapped to each other for MD2, MD5 and SHA-1 only.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

public class PKCS7 implements ASN1Object { // {{{

	// constructors

	public PKCS7()
	{
	}

        /**
         * Create a PKCS7 with given certificates and/or CRLs
         * @param certs A vector of X509 certificates
         * @param crls A vector of CRLs
         */
	public PKCS7 (Vector certs, Vector crls)
	{
		certificates = certs;
		this.crls = crls;
	}

	public PKCS7 (X509 cert)
	{
		certificates = new Vector();
		certificates.addElement (cert);
	}

	public PKCS7(CRL crl)
	{
		crls = new Vector();
		crls.addElement (crl);
	}

	/**
	 * Signs at construction time, with the signature algorithm chosen from the key through the
	 * one-argument-key sign overload.
	 */
	public PKCS7(X509 signer, RSAPrivateKey key, byte[] contents) throws SignatureException 
	{
		this();
		sign(signer, key, contents);
	}

	public PKCS7 (InputStream inputstream) throws IOException
	{
		input (inputstream);
	}

	public PKCS7 (ASN1Sequence asn1seq) throws IOException
	{
		input (asn1seq);
	}

	public Vector getCertificates ()
	{
		return certificates;
	}

	public Vector getCRLs() 
	{
		return crls;
	}

	public void addCertificate (X509 cert)
	{
		if (certificates == null) {
			certificates = new Vector();
		}
		certificates.addElement (cert);
		contents = null;
	}

	public void addCRL(CRL crl) 
	{
		if (crls == null) {
			crls = new Vector();
		}
		crls.addElement (crl);
		contents = null;
	}

	public X500Name getIssuer ()
	{
		return issuer;
	}

	public BigInteger getSerialNo ()
	{
		return serialNo;
	}

	public void setPublicKey (RSAPublicKey key)
	{
		pubKey = key;
		// aaBytes is non-null only when the parsed SignerInfo had authenticated attributes. In
		// that case the signature covers those attribute bytes, so the Signature can be set up
		// now, without the document.
		if (aaBytes != null) {
			try {
				sig = Signature.getInstance (getSigAlgID(mdAlg));
				sig.setPublicKey (pubKey);
			} catch (AlgorithmIdentifierException e) {
				throw new IllegalStateException (e.toString());
			} catch (InvalidKeyException e) {
				throw new IllegalStateException (e.toString());
			}
			sig.setDocument (aaBytes);
			sig.setSigBytes (sigBytes);
		}
	}

	/**
	 * The certificate must match any issuer and serial number already read by input. An empty
	 * field is filled from the certificate, and a mismatch throws before the key is used.
	 */
	public void setSigner (X509 cert)
	{
		if (issuer == null) {
			issuer = cert.getIssuer();
		} else if (!issuer.equals (cert.getIssuer())) {
			throw new RuntimeException ("The issuer is " + issuer
			  + ", which is not " + cert.getIssuer());
		}
		if (serialNo == null) {
			serialNo = cert.getSerialNo();
		} else if (!serialNo.equals (cert.getSerialNo())) {
			throw new RuntimeException ("The serial number is "
			  + serialNo + ", which is not " + cert.getSerialNo());
		}
		setPublicKey ((RSAPublicKey)cert.getPublicKey());
	}

	public void setDocument (byte[] document)
	{
		// setPublicKey or setSigner must run first.
		if (pubKey == null) {
			throw new IllegalStateException
			  ("The public key is not set");
		}
		// With no authenticated attributes the document itself is what was signed, so it goes into
		// the Signature. Otherwise only its digest is needed: it is stored in docHash and compared
		// with the messageDigest attribute in verify.
		if (aaBytes == null) {
			try {
				sig = Signature.getInstance (getSigAlgID(mdAlg));
				sig.setPublicKey (pubKey);
			} catch (AlgorithmIdentifierException e) {
				throw new IllegalStateException (e.toString());
			} catch (InvalidKeyException e) {
				throw new IllegalStateException (e.toString());
			}
			sig.setDocument (document);
			sig.setSigBytes (sigBytes);
		}
		else {
			try {
				MessageDigest md = MessageDigest.getInstance (mdAlg);
				md.update (document);
				md.computeCurrent();
				docHash = md.digestBits;
			} catch (AlgorithmIdentifierException e) {
				throw new IllegalStateException (e.toString());
			}
		}
	}


	
	public void sign (X509 cert, RSAPrivateKey key, byte[] document)
	  throws SignatureException
	{
		issuer = cert.getIssuer();
		serialNo = cert.getSerialNo();
		if (!(cert.getPublicKey().getAlgorithm().equals("RSA"))) {
			throw new SignatureException
			  ("Only RSA signatures are supported");
		}
		pubKey = (RSAPublicKey)cert.getPublicKey();
		sig = Signature.getInstance (key);
		// The digest identifier is derived from the algorithm the Signature picked for the key.
		// For example, sha_1WithRSAEncryption gives sha_1; an unsupported algorithm throws
		// IllegalStateException.
		mdAlg = getDigestAlgID(sig.getAlgID());
		sig.setDocument (document);
		sig.sign();
		sigBytes = sig.getSigBytes();
		contents = null;
	}

	public void sign (X509 cert, RSAPrivateKey key, 
	AlgorithmIdentifier alg, byte[] document)
	  throws SignatureException
	{
		issuer = cert.getIssuer();
		serialNo = cert.getSerialNo();
		if (!(cert.getPublicKey().getAlgorithm().equals("RSA"))) {
			throw new SignatureException
			  ("Only RSA signatures are supported");
		}
		pubKey = (RSAPublicKey)cert.getPublicKey();
		// Here the caller chooses the signature algorithm, and the digest identifier is derived
		// from it before the Signature is created.
		mdAlg = getDigestAlgID(alg);
                try {
                        sig = Signature.getInstance(alg);
                }
                catch (AlgorithmIdentifierException ex) {
                        throw new SignatureException (ex.toString());
                }
                try {
                        sig.setPrivateKey(key);
                }
                catch (InvalidKeyException kx) {
                        throw new SignatureException (kx.toString());
                }
		sig.setDocument (document);
		sig.sign();
		sigBytes = sig.getSigBytes();
		contents = null;
	}

	public boolean verify() throws AuthenticationException
	{
		if (aaBytes == null) {
			return (sig.verify());
		}
		// With authenticated attributes, both the signature over the attribute bytes and the match
		// between the document hash and the attribute's stored digest must hold.
		return ((sig.verify()) && MessageDigest.isEqual (docHash, hashBytes));
	}

	public void output(OutputStream outputstream) throws IOException
	{
		outputASN1 ().output (outputstream);
	}

	private ASN1Sequence outputASN1 ()
	{
		// A structure that was read by input is returned unchanged from the cache; otherwise it is
		// built from the fields.
		if (contents != null) { return contents; }
		ASN1Sequence rc = new ASN1Sequence();
		rc.addElement (new ASN1ObjectID (pkcs7, 2));
		ASN1Sequence signedData = new ASN1Sequence();
		// signedData version 1, followed by an empty digestAlgorithms set, and a contentInfo of
		// type data that carries no content.
		signedData.addElement (new ASN1Integer (1L));
		signedData.addElement (new ASN1Set());  // digestalgids
		ASN1Sequence contentInfo = new ASN1Sequence();
		contentInfo.addElement (new ASN1ObjectID (pkcs7, 1));
		signedData.addElement (contentInfo);
		if (certificates != null) {
			signedData.addElement (new ASN1GenericConstructed(certificates, 0));
		}
		if (crls != null) {
			signedData.addElement (new ASN1GenericConstructed(crls, 1));
		}
		// Without a signature an empty signerInfos set is still written, because the field is not
		// optional. Otherwise a single SignerInfo of version 1 is written.
		if (sig == null) {
			signedData.addElement (new ASN1Set());
		} else {
			ASN1Sequence signerSI = new ASN1Sequence();
			signerSI.addElement (new ASN1Integer (1L));
			ASN1Sequence issuerAndSerial =
			new ASN1Sequence();
			issuerAndSerial.addElement (issuer);
			issuerAndSerial.addElement (new ASN1Integer (serialNo));
			signerSI.addElement (issuerAndSerial);
			signerSI.addElement (mdAlg);
			signerSI.addElement (AlgID.rsaEncryption);
			signerSI.addElement (new ASN1OctetString(sigBytes));
			signedData.addElement (new ASN1Set (signerSI));
		}
		rc.addElement (new ASN1GenericConstructed (signedData, 0));
		contents = rc;
		return rc;
	}

	private static AlgorithmIdentifier getDigestAlgID (AlgorithmIdentifier sigAlg)
	{
		AlgorithmIdentifier rc = null;
		// Maps an RSA signature algorithm to its digest by comparing OIDs. Any algorithm other
		// than MD2, MD5 or SHA-1 with RSA throws IllegalStateException.
		if (sigAlg.getOID().equals (AlgID.md2WithRSAEncryption.getOID())) {
			rc = AlgID.md2;
		} else {
			if (sigAlg.getOID().equals (AlgID.md5WithRSAEncryption.getOID())) {
				rc = AlgID.md5;
			} else {
						if (sigAlg.getOID().equals (AlgID.sha_1WithRSAEncryption.getOID())) {
							rc = AlgID.sha_1;
						} else {
							throw new IllegalStateException
							  ("Unsupported signature algorithm identifier");
						}
			}
		}
		return rc;
	}

	private static AlgorithmIdentifier getSigAlgID (AlgorithmIdentifier digAlg)
	{
		AlgorithmIdentifier rc = null;
		if (digAlg.getOID().equals (AlgID.md2.getOID())) {
			rc = AlgID.md2WithRSAEncryption;
		} else {
			if (digAlg.getOID().equals (AlgID.md5.getOID())) {
				rc = AlgID.md5WithRSAEncryption;
			} else {
				// Both the sha_1 and sha identifiers map to SHA-1 with RSA, so a SignerInfo that
				// names either one can be verified.
				if (digAlg.getOID().equals (AlgID.sha_1.getOID()) ||
				 digAlg.getOID().equals (AlgID.sha.getOID())) {
					rc = AlgID.sha_1WithRSAEncryption;
				} else {
					throw new IllegalStateException
					  ("Unsupported message digest algorithm identifier");
				}
			}
		}
		return rc;
	}
	
	public void input(InputStream inputstream) throws IOException
	{
		input (new ASN1Sequence (inputstream));
	}

	public void input(ASN1Sequence ASN1seq) throws IOException
	{
		try {
			// The input is cached as the encoding, so output re-emits exactly the parsed bytes.
			contents = ASN1seq;
			// contentType == signedData
			if (!((ASN1ObjectID)ASN1seq.elementAt(0)).
			  equals(pkcs7, 2)) {
				throw new IOException ("contentType has to be "
				+ "signedData");
			}
			if (ASN1seq.elements().size() < 2) {
				throw new IOException ("No content");
			}
			ASN1GenericConstructed content =
			  (ASN1GenericConstructed)(ASN1seq.elementAt(1));
			ASN1Sequence signedDataSeq =
			  (ASN1Sequence)(content.elementAt(0));
			// Index 3 skips the version, the digestAlgorithms set and the contentInfo, which are
			// all read at fixed positions 0 to 2.
			int i = 3;
			// skip version
			// ignore digestAlgIDs
			// XXX ignore contentInfo
			certificates = null;
			crls = null;
			// The optional tagged elements run until the first SET, which is taken as signerInfos.
			// Tag 0 holds certificates, tag 1 holds CRLs, and any other tag is skipped.
			while (!(signedDataSeq.elementAt(i) instanceof ASN1Set)) {
			ASN1GenericConstructed certsOrCRLs =
				(ASN1GenericConstructed)(signedDataSeq.elementAt(i));
			switch (certsOrCRLs.getTag()) {
			case 0:
				certificates = new Vector();
				for (int j = 0, n = certsOrCRLs.size(); j < n; j++) {
					InputStream is =
						Utils.toStream (certsOrCRLs.elementAt(j));
					X509 cert = new X509 (is);
					certificates.addElement (cert);
				}
				break;
			case 1:
				crls = new Vector();
				for (int j = 0, n = certsOrCRLs.size(); j < n; j++) {
					InputStream is =
						Utils.toStream (certsOrCRLs.elementAt(j));
					CRL crl = new CRL (is);
					crls.addElement (crl);
				}
				break;
			default:
				// optional parameter -- nothing is really required;
				// just ignore this token in input
				break;
			}
			i++;
			}
			ASN1Set signerInfos = (ASN1Set)signedDataSeq.elementAt(i);
			// An empty signerInfos set leaves the signer fields as they were. Only the first
			// SignerInfo is read, and its version at index 0 is skipped.
			if (signerInfos.elements().size() > 0) {

			//
			//   - only the first SignerInfo is read
			//   - version == 1

			i = 0;
			ASN1Sequence signerInfo =
				(ASN1Sequence)signerInfos.elementAt(i);

			//   SignerInfo:
			//       version == 1
			i++;
			ASN1Sequence issuerAndSerial =
				(ASN1Sequence)signerInfo.elementAt(i++);
			ASN1Sequence name = (ASN1Sequence)issuerAndSerial.elementAt(0);
			issuer = new X500Name (name);
			serialNo = ((ASN1Integer)issuerAndSerial.elementAt(1)).getValue();
			mdAlg = new AlgorithmIdentifier
				(Utils.toStream((ASN1Sequence)signerInfo.elementAt(i++)));
			// Optional auth. attributes, but if present there
			// must be a MD attribute.
			if (signerInfo.elementAt(i) instanceof ASN1GenericConstructed) {
				// The implicitly tagged attributes are rebuilt as a plain SET before being encoded
				// into aaBytes. This gives the byte form that the signature covers.
				ASN1Set authAttrSet = new ASN1Set
					(((ASN1GenericConstructed)signerInfo.elementAt(i++)).elements());
				aaBytes = Utils.toBytes (authAttrSet);
				hashBytes = null;
				Vector attrs = authAttrSet.elements();
				int num = attrs.size();
				for (int j = 0; j < num; j++) {
					ASN1Sequence attr =
						(ASN1Sequence)attrs.elementAt(j);
					// Only the attribute whose identifier is pkcsID.9.4 supplies hashBytes. If it
					// appears more than once, the last one wins.
					if (((ASN1ObjectID)attr.elementAt(0)).equals(ASN1Utils.pkcsID, 9, 4)) {
						hashBytes = ((ASN1OctetString)((ASN1Set)(attr.elementAt(1))).elementAt(0)).getValue();
					}
				}
				if (hashBytes == null) {
					throw new IOException
					  ("No message digest found in authenticatedAttributes");
				}
			}
			ASN1Sequence digestEncryptionAlgiSeq =
				(ASN1Sequence)signerInfo.elementAt(i++);
			ASN1ObjectID oid =
				(ASN1ObjectID)digestEncryptionAlgiSeq.elementAt(0);
			// Only rsaEncryption is accepted as the digest encryption algorithm. After it come the
			// signature octets; any unauthenticated attributes are not read.
			if (!(oid.equals (AlgID.rsaEncryption.getOID()))) {
				throw new IOException
				  ("Unsupported encryption algorithm " + oid);
			}
			sigBytes = 
			((ASN1OctetString)signerInfo.elementAt(i++)).getValue();
			}
		}
		catch (ClassCastException cx) {
			// Wrong element types and missing elements in the input are both reported as
			// ASN1FormatException.
			throw new ASN1FormatException (cx.toString());
		}
		catch (IndexOutOfBoundsException iox) {
			 throw new ASN1FormatException (iox.toString());
		}
	}

	public int length()
	{
		return outputASN1().length();
	}

	public byte[] getEncoded () 
	{
		return outputASN1().getEncoded();
	}

	// instance vars

	private Vector certificates;
	private Vector crls;
	private X500Name issuer;
	private BigInteger serialNo;
	private RSAPublicKey pubKey;
	private Signature sig;
	/**
	 * DER bytes of the authenticated attributes read by input, or null when there were none.
	 */
	private byte[] aaBytes;
	/**
	 * The digest carried in the authenticated attributes, which verify compares with docHash.
	 */
	private byte[] hashBytes;
	private byte[] docHash;
	private byte[] sigBytes;
	private AlgorithmIdentifier mdAlg;
	private ASN1Sequence contents;
	/**
	 * Base arc for PKCS#7 content types: arc 1 is data and arc 2 is signedData.
	 */
	protected static final int[] pkcs7 = { 1, 2, 840, 113549, 1, 7 };

} // }}}
