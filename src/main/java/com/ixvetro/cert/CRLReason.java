package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class which represents CRL Reason Code as described below...<br>
 * <CODE>
 * --suggested reason codes for CRL entry extension<br>
 * CRLReason ::= ENUMERATED {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;unspecified             (0),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;keyCompromise           (1),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;cACompromise            (2),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;affiliationChanged      (3),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;superseded              (4),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;cessationOfOperation    (5),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;certificateHold         (6),<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;removeFromCRL           (8)<br>
 * }
 * </CODE>
 */
public class CRLReason implements ASN1Object {

    /**
     * Unspecified CRL Reason Code
     */
    public static final CRLReason UNSPECIFIED =
        new CRLReason(0);

    /**
     * Key Compromise CRL Reason Code
     */
    public static final CRLReason KEY_COMPROMISE = 
        new CRLReason(1);

    /**
     * CA Compromise CRL Reason Code
     */
    public static final CRLReason CA_COMPROMISE =
        new CRLReason(2);

    /**
     * Affiliation Change CRL Reason Code
     */
    public static final CRLReason AFFILIATION_CHANGE =
        new CRLReason(3);

    /**
     * Superseded CRL Reason Code
     */
    public static final CRLReason SUPERSEDED =
        new CRLReason(4);

    /**
     * Cessation of Operation CRL Reason Code
     */
    public static final CRLReason CESSATION_OF_OPERATION =
        new CRLReason(5);

    /**
     * Certificate Hold CRL Reason Code
     */
    public static final CRLReason CERTIFICATE_HOLD =
        new CRLReason(6);

    /**
     * Placeholder for value 7, which the ASN.1 list above skips. It keeps LIST indexed by value,
     * so LIST[v].getValue() == v for 0 through 8.
     */
    private static final CRLReason UNUSED =
        new CRLReason(7);

    /**
     * Remove from CRL CRL Reason Code
     */
    public static final CRLReason REMOVE_FROM_CRL =
        new CRLReason(8);

    /**
     * List of all valid CRL Reason Codes
     */
    public static final CRLReason[] LIST = new CRLReason[] {
        UNSPECIFIED,
        KEY_COMPROMISE,
        CA_COMPROMISE,
        AFFILIATION_CHANGE,
        SUPERSEDED,
        CESSATION_OF_OPERATION,
        CERTIFICATE_HOLD,
        UNUSED,
        REMOVE_FROM_CRL
    };
    
    /**
     * Values read from a stream are limited to 0 through 8 by input.
     */
    private int value;

    /**
     * Fixed values come only from the constants above; other instances are read from a stream. No
     * equals is defined, so compare reasons with getValue rather than by reference.
     */
    private CRLReason(int value) {
        this.value = value;
    }

    /**
     * Create reason code by reading encoded version from given
     * input stream
     * @param i Input stream to read reason code from
     * @exception java.io.IOException Encoding / stream read problem
     */
    public CRLReason(InputStream i) throws IOException {
        input(i);
    }

    /**
     * Return integer value of this reason codes
     * @return reason code integer value
     */
    public int getValue() {
        return value;
    }

    /**
     * Return string representation of this reason code
     * @return string representation
     */
    public String toString() {
        // Value 7 passes the range check in input but matches no branch, so it yields null.
        if (value == UNSPECIFIED.getValue()) {
            return "UNSPECIFIED";
        } else if (value == KEY_COMPROMISE.getValue()) {
            return "KEY COMPROMISE";
        } else if (value == CA_COMPROMISE.getValue()) {
            return "CA COMPROMISE";
        } else if (value == AFFILIATION_CHANGE.getValue()) {
            return "AFFILIATION CHANGE";
        } else if (value == SUPERSEDED.getValue()) {
            return "SUPERSEDED";
        } else if (value == CESSATION_OF_OPERATION.getValue()) {
            return "CESSATION OF OPERATION";
        } else if (value == CERTIFICATE_HOLD.getValue()) {
            return "CERTIFICATE HOLD";
        } else if (value == REMOVE_FROM_CRL.getValue()) {
            return "REMOVE FROM CRL";
        } else {
            return null;
        }
    }

    /**
     * Set this reason code from its encoded form read from given input stream
     * @param i Input stream to read reason code from
     * @exception java.io.IOException Encoding / stream read problem
     */
    public void input(InputStream i) throws IOException {
        // If the object built with tag 2 is not an ASN1Integer, the cast fails and is reported as
        // a format error.
        try {
            // read the ENUMERATED value as an INTEGER (tag 2)
            ASN1Integer e = (ASN1Integer)
                new ASN1GenericPrimitive(i).withTag(2);
            value = e.intValue();
            // The field is assigned before the check, so a rejected value stays in place after the
            // exception.
            if (value < 0 || value > 8) {
                throw new ASN1FormatException("Unrecognized crl reason value");
            }
        } catch (ClassCastException e) {
            throw new ASN1FormatException(e.toString());
        }
    }

    /**
     * Write reason code in encoded form to given output stream
     * @param o Output stream to receive encoded reason code
     * @exception java.io.IOException Encoding / stream write problem
     */
    public void output(OutputStream o) throws IOException {
        // encoded with the ENUMERATED tag (10)
        new ASN1GenericPrimitive
            (new ASN1Integer(value), 10, ASN1.UNIVERSAL).output(o);
    }

    /**
     * Return length of encoded reason code
     * @return length in bytes of encoded reason code
     */
    public int length() {
        // Built the same way as in output, so the reported length matches the bytes written; it is
        // rebuilt on every call.
        return new ASN1GenericPrimitive
            (new ASN1Integer(value), 10, ASN1.UNIVERSAL).length();
    }
}
