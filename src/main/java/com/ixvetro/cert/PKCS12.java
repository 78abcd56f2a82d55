package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.DigestInfo;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A PKCS#12 PFX (RFC 7292) in password integrity mode:
 * <pre>
 * PFX ::= SEQUENCE { version INTEGER {v3(3)}, authSafe ContentInfo, macData MacData OPTIONAL }
 * MacData ::= SEQUENCE { mac DigestInfo, macSalt OCTET STRING, iterations INTEGER DEFAULT 1 }
 * </pre>
 * authSafe is PKCS#7 data holding the AuthenticatedSafe, a SEQUENCE of ContentInfos, each read
 * and written by one PKCS12Safe. The MAC is HMAC-SHA-1 over the authSafe content, keyed by the
 * PKCS#12 key derivation (ID 3) from the password; input checks it before reading any safe.
 * @see PKCS12Safe
 * @see PKCS12Bag
 **/
public class PKCS12 implements ASN1Object {

    /** MAC iteration count used on output. **/
    private static final int MAC_COUNT=2048;

    /** Holds PKCS12Safe objects, in AuthenticatedSafe order. **/
    private Vector safes;

    /**
     * When this is null, output writes no MacData.
     */
    private String passwd;

    /**
     * When this is null, the next output or length builds the encoding again, with a fresh salt
     * and MAC.
     */
    private ASN1Sequence contents; // cached encoding of the PFX

    public PKCS12() {
        super();
        safes=new Vector();
    }

    /**
     * Reads a PFX, checking its MAC with the password, which is also the default password of
     * its safes and bags.
     * @throws InvalidInputException if the MAC does not match (wrong password)
     **/
    public PKCS12(String password,InputStream in) throws IOException {
        this();
        passwd=password;
        input(in);
    }

    /**
     * Drops the cached encoding. Safes call it when they or their bags change.
     **/
    void reset() {
        contents=null;
    }

    public void input(InputStream in) throws IOException {
        ASN1Sequence pfx=new ASN1Sequence(in);
        try {
            // Only v3 is accepted.
            int version=((ASN1Integer) pfx.elementAt(0)).intValue();
            if (version!=3) {
                throw new ASN1FormatException("Unsupported PFX version "+version);
            }
            ASN1Sequence authSafe=(ASN1Sequence) pfx.elementAt(1);
            ASN1ObjectID contentID=(ASN1ObjectID) authSafe.elementAt(0);
            // Only id-data (pkcs-7 1) is accepted, so authSafes that are signed or enveloped are
            // rejected.
            if (!contentID.equals(ASN1Utils.pkcsID,7,1)) {
                throw new IOException("Unsupported authSafe ContentType "+contentID);
            }
            // The [0] EXPLICIT content holds an OCTET STRING with the AuthenticatedSafe DER. These
            // exact bytes are both MAC'd and parsed.
            byte[] data=((ASN1OctetString) ((ASN1GenericConstructed)
                                            authSafe.elementAt(1)).elementAt(0)).getValue();
            // MacData is optional. Without it the safes are read with no integrity check.
            if (pfx.size()>2) {
                ASN1Sequence macData=(ASN1Sequence) pfx.elementAt(2);
                DigestInfo mac=new DigestInfo(Utils.toStream(macData.elementAt(0)));
                if (!mac.getDigestAlgID().getOID().equals(AlgID.sha1.getOID())) {
                    throw new IOException("Unsupported MAC algorithm "+mac.getDigestAlgID());
                }
                byte[] salt=((ASN1OctetString) macData.elementAt(1)).getValue();
                // Iterations default to 1 when absent.
                int count=macData.size()>2?((ASN1Integer) macData.elementAt(2)).intValue():1;
                // The MAC is compared before any safe is parsed, so a wrong password fails here
                // and not as a decryption error inside a safe.
                if (!Utils.areEqual(mac.getDigest(),computeMac(data,salt,count))) {
                    throw new InvalidInputException("PKCS12 MAC check failed (wrong password?)");
                }
            }
            ASN1Sequence authSafes=new ASN1Sequence(new UnsyncByteArrayInputStream(data));
            safes=new Vector();
            for (int j=0,len=authSafes.size();j<len;j++) {
                safes.addElement(new PKCS12Safe(this,(ASN1Sequence) authSafes.elementAt(j)));
            }
        } catch (ClassCastException e) {
            throw new ASN1FormatException(e.toString());
        } catch (IndexOutOfBoundsException e) {
            throw new ASN1FormatException(e.toString());
        }
        // Reading the safes calls reset, so the encoding is kept only now.
        contents=pfx;
    }

    public void output(OutputStream out) throws IOException {
        outputASN1().output(out);
    }

    public int length() {
        return outputASN1().length();
    }

    private ASN1Sequence outputASN1() {
        // The cached PFX is reused, so length and output called in turn see the same salt and MAC
        // bytes.
        if (contents!=null) return contents;
        byte[] data=Utils.toBytes(new ASN1Sequence(safes));
        ASN1Sequence pfx=new ASN1Sequence();
        pfx.addElement(new ASN1Integer(3L));
        ASN1Sequence authSafe=new ASN1Sequence();
        authSafe.addElement(new ASN1ObjectID(ASN1Utils.pkcsID,7,1));
        authSafe.addElement(new ASN1GenericConstructed(new ASN1OctetString(data),0));
        pfx.addElement(authSafe);
        // Without a password no MacData is written.
        if (passwd!=null) {
            // Each rebuild draws a new 8-byte salt, so two rebuilds of the same data give
            // different MacData.
            byte[] salt=RandomBitsSource.getDefault().randomBytes(new byte[8]);
            ASN1Sequence macData=new ASN1Sequence();
            macData.addElement(new DigestInfo(AlgID.sha1,computeMac(data,salt,MAC_COUNT)));
            macData.addElement(new ASN1OctetString(salt));
            macData.addElement(new ASN1Integer(MAC_COUNT));
            pfx.addElement(macData);
        }
        contents=pfx;
        return pfx;
    }

    /** HMAC-SHA-1 of data keyed by 20 bytes of the PKCS#12 KDF (ID 3). **/
    private byte[] computeMac(byte[] data,byte[] salt,int count) {
        // ID 3 selects MAC key material. 20 bytes matches the SHA-1 output length.
        byte[] key=PKCS5.pkcs12KDF(passwd,salt,count,3,20);
        try {
            return new HMAC(AlgID.sha1,key).computeDigest(data);
        } catch (AlgorithmIdentifierException e) {
            throw new StreamableOutputException(e.toString());
        }
    }

    /** Password of the MAC, and of every safe and bag with no password of its own. **/
    public String getPassword() {
        return passwd;
    }

    /**
     * Sets the password. The safes are encoded again on the next output, encrypted with it.
     **/
    public void setPassword(String passwd) {
        // Every safe drops its encoding so it is encrypted again with the new password, and the
        // MAC is recomputed.
        this.passwd=passwd;
        for (Enumeration e=safes.elements();e.hasMoreElements();) {
            ((PKCS12Safe) e.nextElement()).reset();
        }
        reset();
    }

    public void addSafe(PKCS12Safe safe) {
        safes.addElement(safe);
        reset();
    }

    /** Gets the PKCS12Safe objects, in order. **/
    public Vector getSafes() {
        // This is the live Vector. Adding to it directly does not call reset, so a cached encoding
        // would leave the new safe out.
        return safes;
    }
}
