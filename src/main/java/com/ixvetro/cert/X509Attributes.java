/*
 * Converts between a set of X.509 extensions and a flat holder for the common ones: basic
 * constraints, key usage, certificate policies, authority and subject key identifiers, Netscape
 * and SET certificate types, and the CRL number. fromExtensionSet walks an X509ExtensionSet once
 * and, depending on the category given, unpacks the extensions it recognizes into paired
 * Defined/Critical flags and values. Everything else is kept untouched in a generic list.
 * toExtensionSet reverses this: it emits one extension per defined attribute and then the generic
 * ones. Getters refuse to read an attribute whose Defined flag is unset, and each setter marks its
 * attribute defined.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.extension.AuthorityKeyIDExtension;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.CRLNumberExtension;
import com.ixvetro.cert.extension.CertificatePoliciesExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.NetscapeCertTypeExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

public class X509Attributes
{

/* ***************  PROGRAMMERS NOTE: IF THE EXISTING X509ATTRIBUTES ARE MODIFIED OR OTHER ARE ADDED,
		 THE FOLLOWING WILL HAVE TO BE MODIFIED: FROM-EXTENSIONSET, TO-EXTENSIONSET, TOSTRING

	   ***************  END OF NOTE  *************************  */

    public static X509ExtensionSet toExtensionSet(X509Attributes attribs)
    {
	// Builds a new set in a fixed order: basic constraints, key usage, policies, authority key ID,
	// subject key ID, Netscape type, SET type, CRL number, then generic extensions. Attributes
	// whose Defined flag is false are skipped, so a freshly constructed holder yields an empty
	// set. attribs must not be null.
	X509ExtensionSet toReturn=new X509ExtensionSet();

	if (attribs.CADefined)
	    toReturn.addExtension(new BasicConstraintsExtension(attribs.CA,
								attribs.CACritical));

	if (attribs.kuDefined)
	{
	    // usage flags are bit positions in the KeyUsage bit string
	    KeyUsageExtension toAdd=new KeyUsageExtension(attribs.kuCritical);
	    // Each constant is 1 shifted by the flag position it maps to. For example, KEY_CERT_SIGN
	    // is 0x20 = 1<<5, so it becomes flag 5. Bits of keyUsage above 0x100 have no constant and
	    // are not carried over.
	    if ((attribs.keyUsage & DIGITAL_SIGNATURE)!=0)
		toAdd.setUsageFlag(0);
	    if ((attribs.keyUsage & NON_REPUDIATION)!=0)
		toAdd.setUsageFlag(1);
	    if ((attribs.keyUsage & KEY_ENCIPHERMENT)!=0)
		toAdd.setUsageFlag(2);
	    if ((attribs.keyUsage & DATA_ENCIPHERMENT)!=0)
		toAdd.setUsageFlag(3);
	    if ((attribs.keyUsage & KEY_AGREEMENT)!=0)
		toAdd.setUsageFlag(4);
	    if ((attribs.keyUsage & KEY_CERT_SIGN)!=0)
		toAdd.setUsageFlag(5);
	    if ((attribs.keyUsage & CRL_SIGN)!=0)
		toAdd.setUsageFlag(6);
	    if ((attribs.keyUsage & ENCIPHER_ONLY)!=0)
		toAdd.setUsageFlag(7);
	    if ((attribs.keyUsage & DECIPHER_ONLY)!=0)
		toAdd.setUsageFlag(8);
	    toReturn.addExtension(toAdd);
	}

	if (attribs.cpDefined)
	    toReturn.addExtension(new CertificatePoliciesExtension(attribs.certificatePolicies,
								   attribs.cpCritical));

	// When both forms were set, only the key-ID form is written and the issuer and serial are left
	// out. In the issuer form the X500Name is wrapped in a GeneralName.
	if (attribs.akidIdDefined)
	    toReturn.addExtension(new AuthorityKeyIDExtension(attribs.authorityKeyID,
							      attribs.akidCritical));
	else if (attribs.akidIsnDefined)
	    toReturn.addExtension(new AuthorityKeyIDExtension(new GeneralName(attribs.authorityKeyIssuer),
							      attribs.authorityKeySerial, attribs.akidCritical));

	if (attribs.skidDefined)
	    toReturn.addExtension(new SubjectKeyIDExtension(attribs.subjectKeyID,
							    attribs.skidCritical));

	if (attribs.nctDefined)
	{
	    // usage flags are bit positions in the Netscape cert type bit string
	    NetscapeCertTypeExtension toAdd=new NetscapeCertTypeExtension(attribs.nctCritical);
	    // Bit 4 (0x10) has no constant, so flag 4 is never set here and a 0x10 bit in
	    // netscapeCertType does not reach the extension.
	    if ((attribs.netscapeCertType & NETSCAPE_SSL_CLIENT)!=0)
		toAdd.setUsageFlag(0);
	    if ((attribs.netscapeCertType & NETSCAPE_SSL_SERVER)!=0)
		toAdd.setUsageFlag(1);
	    if ((attribs.netscapeCertType & NETSCAPE_EMAIL)!=0)
		toAdd.setUsageFlag(2);
	    if ((attribs.netscapeCertType & NETSCAPE_OBJECT_SIGNER)!=0)
		toAdd.setUsageFlag(3);
	    if ((attribs.netscapeCertType & NETSCAPE_SSL_CA)!=0)
		toAdd.setUsageFlag(5);
	    if ((attribs.netscapeCertType & NETSCAPE_EMAIL_CA)!=0)
		toAdd.setUsageFlag(6);
	    if ((attribs.netscapeCertType & NETSCAPE_CODE_SIGNING_CA)!=0)
		toAdd.setUsageFlag(7);
	    toReturn.addExtension(toAdd);
	}

	// The SET type has no dedicated extension class. Its int flags become a BigInteger and then an
	// ASN1BitString, stored under the SET type object ID; SET_CARD|SET_MER = 3 becomes the bit
	// string built from BigInteger 3.
	if (attribs.sctDefined)
	    toReturn.addExtension(new X509Extension(X509Extension.id_set_ce_type,
						    attribs.sctCritical,
						    new ASN1BitString(BigInteger.valueOf(attribs.setCertType))));

	if (attribs.crlnDefined)
	    toReturn.addExtension(new CRLNumberExtension(attribs.CRLNumber,
							 attribs.crlnCritical));

	// Generic extensions are appended unchanged, after all typed ones, in the order the vector
	// holds them.
	if (attribs.genericExts!=null)
	    for (Enumeration e=attribs.genericExts.elements(); e.hasMoreElements(); )
		toReturn.addExtension((X509Extension)(e.nextElement()));


	return toReturn;
    }



    /**
     * Category codes for fromExtensionSet decide which extension types are unpacked into fields.
     * With OTHER none are, so every extension ends up in the generic list.
     */
    public static final int CERTIFICATE=0;
    public static final int CR_LIST=1;
    public static final int OTHER=2;

    /**
     * Walks the set's extensions in order and dispatches on object ID and category.
     * Certificate-only types need CERTIFICATE, the CRL number needs CR_LIST, and the authority key
     * identifier accepts either. A recognized extension is cast to its specific class, so the set
     * must hold those subclasses for those IDs. If a type appears twice, the later copy overwrites
     * the stored value and criticality, while key-usage and Netscape flag bits accumulate through
     * |=.
     */
    public static X509Attributes fromExtensionSet(X509ExtensionSet set,
						  int category)
    {
	X509Attributes toReturn=new X509Attributes();

	for (Enumeration e=set.getExtensions().elements(); e.hasMoreElements(); )
	{
	    X509Extension _ext=(X509Extension)(e.nextElement());
	    ASN1ObjectID type=_ext.getType();

	    if (category==CERTIFICATE && type.equals(PKIX.id_ce_basicConstraints))
	    {
		toReturn.CADefined=true;
		toReturn.CACritical=_ext.getCritical();
		toReturn.CA=((BasicConstraintsExtension)_ext).getCA();
	    }

	    else
	    if (category==CERTIFICATE && type.equals(PKIX.id_ce_keyUsage))
	    {
		toReturn.kuDefined=true;
		toReturn.kuCritical=_ext.getCritical();
		KeyUsageExtension _ku=(KeyUsageExtension)_ext;

		// Reverse of the mapping in toExtensionSet: flag n sets the constant equal to 1<<n. Flags
		// 0 and 5 therefore give DIGITAL_SIGNATURE|KEY_CERT_SIGN = 0x21.
		if (_ku.hasUsageFlag(0))
		    toReturn.keyUsage |= DIGITAL_SIGNATURE;
		if (_ku.hasUsageFlag(1))
		    toReturn.keyUsage |= NON_REPUDIATION;
		if (_ku.hasUsageFlag(2))
		    toReturn.keyUsage |= KEY_ENCIPHERMENT;
		if (_ku.hasUsageFlag(3))
		    toReturn.keyUsage |= DATA_ENCIPHERMENT;
		if (_ku.hasUsageFlag(4))
		    toReturn.keyUsage |= KEY_AGREEMENT;
		if (_ku.hasUsageFlag(5))
		    toReturn.keyUsage |= KEY_CERT_SIGN;
		if (_ku.hasUsageFlag(6))
		    toReturn.keyUsage |= CRL_SIGN;
		if (_ku.hasUsageFlag(7))
		    toReturn.keyUsage |= ENCIPHER_ONLY;
		if (_ku.hasUsageFlag(8))
		    toReturn.keyUsage |= DECIPHER_ONLY;
	    }

	    else
	    if (category==CERTIFICATE && type.equals(PKIX.id_ce_certificatePolicies))
	    {
		toReturn.cpDefined=true;
		toReturn.cpCritical=_ext.getCritical();
		toReturn.certificatePolicies=((CertificatePoliciesExtension)_ext).getCertificatePolicies();
	    }

	    else
	    if (((category==CERTIFICATE) || (category==CR_LIST))
		&& type.equals(PKIX.id_ce_authorityKeyIdentifier))
	    {
		toReturn.akidCritical=_ext.getCritical();
		AuthorityKeyIDExtension _akid=(AuthorityKeyIDExtension)_ext;
		toReturn.authorityKeyID=_akid.getAuthorityKeyID();
		// Only the first issuer entry that is an X500Name is kept, and later entries are not
		// examined. A null enumeration leaves the issuer null.
		Enumeration issuers=_akid.authorityCertIssuer();
		while (issuers!=null && issuers.hasMoreElements())
		{
		    Object _issuer=issuers.nextElement();
		    if (_issuer instanceof X500Name)
		    {
			toReturn.authorityKeyIssuer=(X500Name)_issuer;
			break;
		    }
		}
		toReturn.authorityKeySerial=_akid.getAuthorityCertSerialNo();
		// Each form counts as defined only when its parts are present. The key-ID form needs a
		// non-null ID; the issuer form needs both an X500Name issuer and a serial. Both flags may
		// end up true.
		if (toReturn.authorityKeyID!=null)
		    toReturn.akidIdDefined=true;
		if (toReturn.authorityKeyIssuer!=null &&
		    toReturn.authorityKeySerial!=null)
		    toReturn.akidIsnDefined=true;
	    }

	    else
	    if (category==CERTIFICATE && type.equals(PKIX.id_ce_subjectKeyIdentifier))
	    {
		toReturn.skidDefined=true;
		toReturn.skidCritical=_ext.getCritical();
		SubjectKeyIDExtension _skid=(SubjectKeyIDExtension)_ext;
		toReturn.subjectKeyID=_skid.getSubjectKeyID();
	    }

	    else
	    if (category==CERTIFICATE && type.equals(X509Extension.id_netscape_ce_type))
	    {
		toReturn.nctDefined=true;
		toReturn.nctCritical=_ext.getCritical();
		NetscapeCertTypeExtension _ct=(NetscapeCertTypeExtension)_ext;
		// Flag 4 is not read, matching toExtensionSet, which never writes it.
		if (_ct.hasUsageFlag(0))
		    toReturn.netscapeCertType |= NETSCAPE_SSL_CLIENT;
		if (_ct.hasUsageFlag(1))
		    toReturn.netscapeCertType |= NETSCAPE_SSL_SERVER;
		if (_ct.hasUsageFlag(2))
		    toReturn.netscapeCertType |= NETSCAPE_EMAIL;
		if (_ct.hasUsageFlag(3))
		    toReturn.netscapeCertType |= NETSCAPE_OBJECT_SIGNER;
		if (_ct.hasUsageFlag(5))
		    toReturn.netscapeCertType |= NETSCAPE_SSL_CA;
		if (_ct.hasUsageFlag(6))
		    toReturn.netscapeCertType |= NETSCAPE_EMAIL_CA;
		if (_ct.hasUsageFlag(7))
		    toReturn.netscapeCertType |= NETSCAPE_CODE_SIGNING_CA;
	    }

	    else
	    if ((category==CERTIFICATE) && type.equals(X509Extension.id_set_ce_type))
	    {
		toReturn.sctDefined=true;
		toReturn.sctCritical=_ext.getCritical();
		try {
		    // The raw extension value is parsed as a bit string and reduced to an int, the same
		    // form that setSETCertType takes.
		    toReturn.setCertType = new ASN1BitString(new UnsyncByteArrayInputStream(_ext.getValue())).intValue();
		} catch (IOException _ioe) {
		    // An unreadable value is kept as it was, as a generic extension.
		    toReturn.setCertType=0;
		    toReturn.sctDefined=false;
		    toReturn.addGenericExt(_ext);
		}
	    }

	    else
	    if (category==CR_LIST && type.equals(PKIX.id_ce_cRLNumber))
	    {
		toReturn.crlnDefined=true;
		toReturn.crlnCritical=_ext.getCritical();
		toReturn.CRLNumber=((CRLNumberExtension)_ext).getCRLNumber();
	    }

	    else
		toReturn.addGenericExt(_ext);
	}

	return toReturn;
    }


    /**
     * Each attribute below has three parts: a Defined flag, a Critical flag and the value. The
     * Defined flag is set only by the attribute's setters or by fromExtensionSet. Getters other
     * than the isXDefined ones go through check and throw IllegalStateException while the
     * attribute is undefined.
     */
    private boolean CADefined, CACritical, CA;
    public boolean isCADefined()
    {return CADefined;}
    public boolean isCACritical()
    {check(CADefined); return CACritical;}
    public boolean getCA()
    {check(CADefined); return CA;}
    /**
     * The one-argument setter marks basic constraints critical. Key usage and SET type also
     * default to critical, while the other attributes default to non-critical.
     */
    public void setCA(boolean b)
    {setCA(b,true);}
    public void setCA(boolean b, boolean c)
    {CA=b; CACritical=c; CADefined=true;}


    /**
     * Each value is 1<<n, where n is the key-usage flag position used by toExtensionSet and
     * toString: 0 for DIGITAL_SIGNATURE up to 8 for DECIPHER_ONLY.
     */
    public static final int DIGITAL_SIGNATURE=0x1;
    public static final int NON_REPUDIATION=0x2;
    public static final int KEY_ENCIPHERMENT=0x4;
    public static final int DATA_ENCIPHERMENT=0x8;
    public static final int KEY_AGREEMENT=0x10;
    public static final int KEY_CERT_SIGN=0x20;
    public static final int CRL_SIGN=0x40;
    public static final int ENCIPHER_ONLY=0x80;
    public static final int DECIPHER_ONLY=0x100;

    private int keyUsage;
    private boolean kuCritical, kuDefined;
    public boolean isKeyUsageDefined()
    {return kuDefined;}
    public boolean isKeyUsageCritical()
    {check(kuDefined); return kuCritical;}
    public int getKeyUsage()
    {check(kuDefined); return keyUsage;}
    public void setKeyUsage(int ku)
    {setKeyUsage(ku,true);}
    public void setKeyUsage(int ku, boolean c)
    {keyUsage=ku; kuCritical=c; kuDefined=true;}


    /**
     * The vector is stored as given and handed to CertificatePoliciesExtension unchanged by
     * toExtensionSet.
     */
    private Vector certificatePolicies;
    private boolean cpCritical, cpDefined;
    public boolean isCertificatePoliciesDefined()
    {return cpDefined;}
    public boolean isCertificatePoliciesCritical()
    {check(cpDefined); return cpCritical;}
    public Vector getCertificatePolicies()
    {check(cpDefined); return certificatePolicies;}
    public void setCertificatePolicies(Vector v)
    {setCertificatePolicies(v,false);}
    public void setCertificatePolicies(Vector v, boolean c)
    {certificatePolicies=v; cpCritical=c; cpDefined=true;}


    /**
     * The authority key identifier can be held in two forms with separate Defined flags: a key ID,
     * or an issuer name plus serial number. Both can be set at once, and they share one
     * criticality flag whose value comes from whichever setter ran last.
     */
    private byte[] authorityKeyID;
    private X500Name authorityKeyIssuer;
    private BigInteger authorityKeySerial;
    private boolean akidCritical;
    private boolean akidIsnDefined, akidIdDefined;
    public boolean isAuthorityKeyIdentifierDefined()
    {return akidIsnDefined || akidIdDefined;}
    public boolean isAuthorityKeyIdentifierIsnDefined()
    {return akidIsnDefined;}
    public boolean isAuthorityKeyIdentifierIdDefined()
    {return akidIdDefined;}
    public boolean isAuthorityKeyIdentifierCritical()
    {check(akidIsnDefined||akidIdDefined); return akidCritical;}
    public X500Name getAuthorityKeyIdentifierIssuer()
    {check(akidIsnDefined); return authorityKeyIssuer;}
    public BigInteger getAuthorityKeyIdentifierSerialNo()
    {check(akidIsnDefined); return authorityKeySerial;}
    public byte[] getAuthorityKeyIdentifierID()
    {check(akidIdDefined); return authorityKeyID;}
    public void setAuthorityKeyIdentifier(byte[] id)
    {setAuthorityKeyIdentifier(id,false);}
    /**
     * Takes the issuer name and serial number from the given certificate. Its holder must be an
     * X500Name, or the cast throws ClassCastException.
     */
    public void setAuthorityKeyIdentifier(X509 issuer)
    {setAuthorityKeyIdentifier((X500Name)(issuer.getHolder()),issuer.getSerialNo(),false);}
    public void setAuthorityKeyIdentifier(X500Name n, BigInteger i)
    {setAuthorityKeyIdentifier(n,i,false);}
    /**
     * Setting one form leaves the other form's values and Defined flag as they were.
     */
    public void setAuthorityKeyIdentifier(byte[] id, boolean c)
    {authorityKeyID=id; akidCritical=c; akidIdDefined=true;}
    public void setAuthorityKeyIdentifier(X509 iss, boolean c)
    {setAuthorityKeyIdentifier((X500Name)(iss.getHolder()),iss.getSerialNo(),c);}
    public void setAuthorityKeyIdentifier(X500Name n, BigInteger i, boolean c)
    {authorityKeyIssuer=n; authorityKeySerial=i; akidIsnDefined=true; akidCritical=c;}


    private byte[] subjectKeyID;
    private boolean skidCritical;
    private boolean skidDefined;
    public boolean isSubjectKeyIdentifierDefined()
    {return skidDefined;}
    public boolean isSubjectKeyIdentifierCritical()
    {check(skidDefined); return skidCritical;}
    public byte[] getSubjectKeyIdentifier()
    {check(skidDefined); return subjectKeyID;}
    public void setSubjectKeyIdentifier(byte[] id)
    {setSubjectKeyIdentifier(id,false);}
    public void setSubjectKeyIdentifier(byte[] id, boolean c)
    {subjectKeyID=id; skidCritical=c; skidDefined=true;}


    /**
     * Each value is 1<<n for Netscape flag position n. Position 4 (0x10) has no constant.
     */
    public static final int NETSCAPE_SSL_CLIENT=0x1;
    public static final int NETSCAPE_SSL_SERVER=0x2;
    public static final int NETSCAPE_EMAIL=0x4;
    public static final int NETSCAPE_OBJECT_SIGNER=0x8;
    public static final int NETSCAPE_SSL_CA=0x20;
    public static final int NETSCAPE_EMAIL_CA=0x40;
    public static final int NETSCAPE_CODE_SIGNING_CA=0x80;

    private int netscapeCertType;
    private boolean nctCritical;
    private boolean nctDefined;
    public boolean isNetscapeCertTypeDefined()
    {return nctDefined;}
    public boolean isNetscapeCertTypeCritical()
    {check(nctDefined); return nctCritical;}
    public int getNetscapeCertType()
    {check(nctDefined); return netscapeCertType;}
    public void setNetscapeCertType(int ct)
    {setNetscapeCertType(ct,false);}
    public void setNetscapeCertType(int ct, boolean c)
    {netscapeCertType=ct; nctCritical=c; nctDefined=true;}


    /**
     * Ten SET flags, 1<<0 through 1<<9, stored in one int; toString names them in this order.
     */
    public static final int SET_CARD=0x1;
    public static final int SET_MER=0x2;
    public static final int SET_PGWY=0x4;
    public static final int SET_CCA=0x8;
    public static final int SET_MCA=0x10;
    public static final int SET_PCA=0x20;
    public static final int SET_GCA=0x40;
    public static final int SET_BCA=0x80;
    public static final int SET_RCA=0x100;
    public static final int SET_ACQ=0x200;

    private int setCertType;
    private boolean sctCritical;
    private boolean sctDefined;
    public boolean isSETCertTypeDefined()
    {return sctDefined;}
    public boolean isSETCertTypeCritical()
    {check(sctDefined); return sctCritical;}
    public int getSETCertType()
    {check(sctDefined); return setCertType;}
    public void setSETCertType(int ct)
    {setSETCertType(ct,true);}
    public void setSETCertType(int ct, boolean c)
    {setCertType=ct; sctCritical=c; sctDefined=true;}


    private BigInteger CRLNumber;
    private boolean crlnCritical;
    private boolean crlnDefined;
    public boolean isCRLNumberDefined()
    {return crlnDefined;}
    public boolean isCRLNumberCritical()
    {check(crlnDefined); return crlnCritical;}
    public BigInteger getCRLNumber()
    {check(crlnDefined); return CRLNumber;}
    public void setCRLNumber(BigInteger b)
    {setCRLNumber(b,false);}
    public void setCRLNumber(BigInteger b, boolean c)
    {CRLNumber=b; crlnCritical=c; crlnDefined=true;}

    /**
     * Holds extensions that no typed attribute took. It is null until the first addGenericExt or
     * setGenericExts call, and toExtensionSet and toString both treat null as empty.
     */
    private Vector genericExts;
    public Vector getGenericExts()
    {return genericExts;}
    /**
     * Stores the given vector reference itself, so later changes the caller makes to that vector
     * show up here and in toExtensionSet.
     */
    public void setGenericExts(Vector v)
    {genericExts=v;}
    public void addGenericExt(X509Extension ext)
    {
	// Created on first add, so a holder with no generic extensions keeps a null list.
	if (genericExts==null)
	    genericExts=new Vector();
	genericExts.addElement(ext);
    }


    private void check(boolean defined)
    throws IllegalStateException
    {
	// Shared guard for the getters, so reading an attribute that no setter or parsed extension
	// defined fails instead of returning a default such as false, 0 or null.
	if (!defined)
	    throw new IllegalStateException("Attempt to access an undefined attribute");
    }

    public String toString()
    {
	// Every part is prefixed with ", " and the first two characters are cut off at the end. If
	// only CA is defined and true, ", CA = true" becomes "CA = true"; with nothing defined the
	// result is the empty string.
	String toReturn="";

	if (CADefined) toReturn+=", CA = "+CA;
	if (kuDefined)
	{
	    String[] ku_names={"digitalSignature","nonRepudiation","keyEncipherment",
				 "dataEncipherment","keyAgreement","keyCertSign","cRLSign",
				 "encipherOnly","decipherOnly"};
	    toReturn+=", keyUsage = {";
	    // The after flag suppresses the separator before the first name.
	    boolean after=false;
	    // Bit f of keyUsage selects ku_names[f], because the constants are 1<<f. keyUsage 0x21
	    // prints "{digitalSignature, keyCertSign}".
	    for (int f=0; f<ku_names.length; ++f)
	    {
		if ((keyUsage & (1<<f))!=0)
		{
		    if (after)
			toReturn+=", ";
		    else
			after=true;
		    toReturn+=ku_names[f];
		}
	    }
	    toReturn+="}";
	}
	if (cpDefined) toReturn+=", certificatePolicies = "+certificatePolicies;
	if (skidDefined) toReturn+=", subjectKeyIdentifier = "+Utils.toHexString(subjectKeyID);
	if (akidIdDefined || akidIsnDefined)
	{
	    toReturn+=", authorityKeyIdentifier = ";
	    // If both forms are set, only the issuer and serial are shown here, while toExtensionSet
	    // writes only the key ID.
	    if (akidIsnDefined)
		toReturn+="{issuer = "+authorityKeyIssuer+", serialNo = "+authorityKeySerial+"}";
	    else
		toReturn+="{keyID = "+Utils.toHexString(authorityKeyID)+"}";
	}
	if (nctDefined)
	{
	    // Index 4 holds a placeholder name, so a 0x10 bit set through setNetscapeCertType prints
	    // as "unknown4".
	    String[] nct_names={"SSL-client", "SSL-server", "E-mail", "Object-Signer", "unknown4", "SSL-CA", "E-mail-CA", "Object-Signing-CA"};
	    toReturn+=", netscapeCertType = {";
	    boolean after=false;
	    // Only the low 8 bits are examined, so bits from 0x100 upward are not shown.
	    for (int f=0; f<8; ++f)
	    {
		if ((netscapeCertType & (1<<f))!=0)
		{
		    if (after)
			toReturn+=", ";
		    else
			after=true;
		    toReturn+=nct_names[f];
		}
	    }
	    toReturn+="}";
	}
	if (sctDefined)
	{
	    String[] sct_names={"card", "mer", "pgwy", "cca", "mca", "pca", "gca", "bca", "rca", "acq"};
	    toReturn+=", setCertType = {";
	    boolean after=false;
	    // Loop bound 10 matches sct_names length; SET bits above 0x200 are ignored.
	    for (int f=0; f < 10; ++f)
	    {
		if ((setCertType & (1<<f))!=0)
		{
		    if (after)
			toReturn+=", ";
		    else
			after=true;
		    toReturn+=sct_names[f];
		}
	    }
	    toReturn+="}";
	}
	if (crlnDefined) toReturn+=", CRLNumber = "+CRLNumber;
	if (genericExts!=null && genericExts.size()>0)
	{
	    toReturn+=", genericExts = {";
	    boolean after=false;
	    for (Enumeration e=genericExts.elements(); e.hasMoreElements(); )
	    {
		if (after)
		    toReturn+=", ";
		else
		    after=true;
		// Each extension is shown in brackets through its own toString.
		toReturn+="["+e.nextElement()+"]";
	    }
	    toReturn+="}";
	}

	// Strips the leading ", " that was added before the first part.
	if (toReturn.length()>0)
	    return toReturn.substring(2);
	else
	    return toReturn;
    }
}
