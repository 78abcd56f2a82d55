package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;

/**
 * SafeBag of a PKCS#12 SafeContents (RFC 7292):
 * <pre>
 * SafeBag ::= SEQUENCE { bagId OID, bagValue [0] EXPLICIT ANY, bagAttributes SET OF PKCS12Attribute OPTIONAL }
 * </pre>
 * The subclasses read and write bagId and bagValue; this class keeps the friendlyName and
 * localKeyId attributes, the only ones read and written.
 * @see PKCS12Safe
 **/
public abstract class PKCS12Bag implements ASN1Object {

    /** friendlyName attribute (1.2.840.113549.1.9.20, BMPString), or null. **/
    protected String friendlyName;

    /** localKeyId attribute (1.2.840.113549.1.9.21, OCTET STRING), or null. **/
    protected byte[] localKeyID;

    protected PKCS12Bag() {
        super();
    }

    /**
     * Drops the cached encoding of this bag and of its enclosing safe and PKCS12.
     **/
    abstract void reset();

    /**
     * The bag attributes to write, or null when neither friendlyName nor localKeyID is set.
     **/
    protected ASN1Set outputAttrsASN1() {
        // Null makes the caller omit the optional bagAttributes field.
        if (friendlyName==null && localKeyID==null) return null;
        ASN1Set attrs=new ASN1Set();
        if (friendlyName!=null) {
            // friendlyName is written as a BMPString.
            attrs.addElement(new Attribute(new ASN1ObjectID(ASN1Utils.pkcsID,9,20),
                                           new ASN1String(friendlyName,ASN1.BMPSTRING)));
        }
        if (localKeyID!=null) {
            attrs.addElement(new Attribute(new ASN1ObjectID(ASN1Utils.pkcsID,9,21),
                                           new ASN1OctetString(localKeyID)));
        }
        return attrs;
    }

    /**
     * Reads one SafeBag, choosing the bag class from its bagId (pkcs-12 10.1.1 to 10.1.6), and
     * its friendlyName and localKeyId attributes. Other attributes are skipped.
     * @param parent the enclosing safe; null for bags nested in a PKCS12SafeContentsBag
     * @throws ASN1FormatException for an unknown or unsupported bag type or a malformed bag
     **/
    public static PKCS12Bag inputBag(PKCS12Safe parent,ASN1Sequence bag) throws IOException {
        try {
            ASN1ObjectID bagID=(ASN1ObjectID) bag.elementAt(0);
            PKCS12Bag b;
            // The bag ids are 1 keyBag, 2 pkcs8ShroudedKeyBag, 3 certBag, 5 secretBag and 6
            // safeContentsBag. Id 4 (crlBag) falls through to the exception.
            if (bagID.equals(ASN1Utils.pkcsID,12,10,1,1)) {
                b=new PKCS12KeyBag(parent,bag);
            } else if (bagID.equals(ASN1Utils.pkcsID,12,10,1,2)) {
                b=new PKCS12ShroudedKeyBag(parent,bag);
            } else if (bagID.equals(ASN1Utils.pkcsID,12,10,1,3)) {
                b=new PKCS12CertBag(parent,bag);
            } else if (bagID.equals(ASN1Utils.pkcsID,12,10,1,5)) {
                b=new PKCS12SecretBag(parent,bag);
            } else if (bagID.equals(ASN1Utils.pkcsID,12,10,1,6)) {
                b=new PKCS12SafeContentsBag(parent,bag);
            } else {
                throw new ASN1FormatException("Unsupported bag type "+bagID);
            }
            // The attributes can only follow bagId and bagValue, at index 2.
            if (bag.size()>2) {
                ASN1Set attrs=(ASN1Set) bag.elementAt(2);
                for (int j=0,len=attrs.size();j<len;j++) {
                    ASN1Sequence attr=(ASN1Sequence) attrs.elementAt(j);
                    ASN1ObjectID attrID=(ASN1ObjectID) attr.elementAt(0);
                    // Only the first value of each attribute's SET is kept. An empty SET raises an
                    // index error, reported as ASN1FormatException.
                    ASN1Object value=((ASN1Set) attr.elementAt(1)).elementAt(0);
                    if (attrID.equals(ASN1Utils.pkcsID,9,20)) {
                        // If an attribute repeats, the later one overwrites the earlier.
                        b.friendlyName=((ASN1String) value).getValue();
                    } else if (attrID.equals(ASN1Utils.pkcsID,9,21)) {
                        b.localKeyID=((ASN1OctetString) value).getValue();
                    }
                }
            }
            return b;
        } catch (ClassCastException e) {
            throw new ASN1FormatException(e.toString());
        } catch (IndexOutOfBoundsException e) {
            throw new ASN1FormatException(e.toString());
        }
    }
}
