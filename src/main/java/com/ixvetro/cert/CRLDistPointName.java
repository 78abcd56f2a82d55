package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 * Class CRLDistPointName implements ASN.1 CRL distribution point
 * information.<br> ASN.1 DER syntax for
 * CRLDistributionPoint version is below:<br>
 * <CODE>
 * IssuingDistributionPoint ::= SEQUENCE {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;distributionPoint          [0] DistributionPointName OPTIONAL,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;onlyContainsUserCerts       [1] BOOLEAN DEFAULT FALSE,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;onlyContainsCACerts         [2] BOOLEAN DEFAULT FALSE,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;onlySomeReasons             [3] ReasonFlags OPTIONAL,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;indirectCRL                 [4] BOOLEAN DEFAULT FALSE,<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;onlyContainsAttributeCerts  [5] BOOLEAN DEFAULT FALSE<br>
 * }
 * </CODE>
 */
public class CRLDistPointName implements ASN1Object {
    /**
     * At most one of fullName and relativeName is set by the constructors and by input; toASN1
     * encodes fullName whenever it is non-null.
     */
    private Vector /* of GeneralName */ fullName;
    private X500RDN relativeName;
    
    /**
     * Encoding cached by toASN1 on first use and reused by later output and length calls;
     * addGeneralName and input clear it.
     */
    private transient ASN1Object contents;

    /**
     * Create DistPointName with given general name
     * @param name General name to store in distribution point
     */
    public CRLDistPointName(GeneralName name) {
        fullName = new Vector();
        fullName.addElement(name);
    }
    
    /**
     * Create DistPointName with given vector of general names
     * @param full Vector of GeneralName object to store in distribution point name
     */
    public CRLDistPointName(Vector full) {
        fullName = full;
    }

    /**
     * Create DistPointName with given relative name
     * @param name Name to store in relative name
     */
    public CRLDistPointName(X500RDN name) {
        relativeName = name;
    }
    
    /**
     * Create and read DistPointName from given input stream
     * @param i Input stream to read encoded DistPointName from
     * @exception java.io.IOException Encoding / stream read problem
     */
    public CRLDistPointName(InputStream i) throws IOException {
        input(i);
    }

    /**
     * Add given general name to name list
     * @param name general name to add
     */
    public void addGeneralName(GeneralName name) {
        if (fullName == null) {
            fullName = new Vector();
        }
        fullName.addElement(name);
        contents = null;
    }
    
    /**
     * Return vector of general name objects contained in this full name
     * @return vector of general names which may be empty
     */
    public Vector getFullName() {
        return fullName;
    }

    /**
     * Return relative name stored in this DistPointName
     * @return relative name
     */
    public X500RDN getRelativeName() {
        return relativeName;
    }

    /**
     * Set contents of this distribution point name from input stream
     * @param i Input stream to read distribution point name
     * @exception java.io.IOException Encoding / stream read problem
     */
    public void input(InputStream i) throws IOException {
        contents = null;
        // The wrapper lets the context tag byte be swapped for a universal tag before the inner
        // value is parsed.
        PushbackInputStream s = new PushbackInputStream(i);
        int tagByte = s.read();
        // Tag 0 is the fullName choice and tag 1 the relative name choice of
        // DistributionPointName.
        int tag = ASN1Utils.getTag(tagByte);
        if (tag == 0) {
            // Keeps the constructed bit and swaps in the universal SEQUENCE tag, so the implicitly
            // tagged body parses as a sequence of GeneralName; for example 0xA0 becomes 0x30.
            s.unread((tagByte & 0x20) + ASN1.SEQUENCE); // reset to sequence
            // Reuses an existing list but empties it, so names from an earlier read or constructor
            // do not survive.
            if (fullName == null) {
                fullName = new Vector();
            } else {
                fullName.removeAllElements();
            }
            ASN1SequenceInputStream sin = new ASN1SequenceInputStream(s);
            while (sin.hasMoreData()) {
                fullName.addElement(new GeneralName(sin));
            }
            sin.terminate();
            // The choices are exclusive, so reading a full name drops any relative name.
            relativeName = null;
        } else if (tag == 1) {
            // Same rewrite to the universal SET tag for the RDN, so 0xA1 becomes 0x31.
            s.unread((tagByte & 0x20) + ASN1.SET); // reset to set
            fullName = null;
            relativeName = new X500RDN(s);
        }

        // A tag other than 0 or 1 changes neither field, so it fails here only if both were
        // already empty; an empty [0] sequence also fails here.
        if ((fullName == null || fullName.size() == 0) &&
            (relativeName == null)) {
            throw new ASN1FormatException("No name elements found in CRLDistPointName");
        }
    }

    /**
     * A full name is wrapped in a constructed [0]; a relative name gets an implicit [1].
     */
    private ASN1Object toASN1() {
        if (contents == null) {
            if (fullName != null) {
                contents = new ASN1GenericConstructed(fullName, 0);
            } else {
                contents = ASN1Utils.addImplicitTag(relativeName, 1);
            }
        }
        return contents;
    }

    /**
     * Encode this DistPointName to given output stream
     * @param o Stream to contain encoded distribution point name
     * @exception java.io.IOException Encoding or stream write problem
     */
    public void output(OutputStream o) throws IOException {
        toASN1().output(o);
    }
    
    /**
     * Return length of this encoded distribution point name
     * @return length of name in bytes
     */
    public int length() {
        return toASN1().length();
    }
}
