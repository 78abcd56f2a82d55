package com.ixvetro.cert;

import java.io.Serializable;
import java.util.Date;

/**
 * Certificate status information includes the status code, and, optionally a
 * reason string.
 */
public class CertificateStatus implements Serializable {
    /** Status code indicating that certificate status is unknown */
    public static final int UNKNOWN = 0;
    /** Status code indicating that certificate status is valid */
    public final static int VALID = 1;
    /** Status code indicating that certificate status is invalid */
    public final static int INVALID = 2;
    /** Status code indicating that certificate is revoked */
    public final static int REVOKED = 3;
    /** Status code indicating that certificate is expired */
    public final static int EXPIRED = 4;
    /** Status code indicating that certificate is on-hold */
    public final static int ON_HOLD = 5;    
    /**
     * Indexed by status code, so this order must match the constants 0 through 5. The string
     * setter also maps a match back to its index.
     */
    protected static final String[] statusCodeStrs = {
        "UNKNOWN",
        "VALID",
        "INVALID",
        "REVOKED",
        "EXPIRED",
        "ON_HOLD"
    };
    /**
     * A status built with the no-argument constructor reports UNKNOWN.
     */
    protected int statusCode = UNKNOWN;
    protected String reason;
    protected Date revocationDate;

    /**
     * Construct an empty CertificateStatus
     */
    public CertificateStatus() {
    }

    /**
     * Construct a CertificateStatus with the given status code
     *
     * @param statusCode the status code
     */
    public CertificateStatus(int statusCode) {
        // The code is not range checked; an out-of-range value is kept as given but displayed as
        // UNKNOWN.
        this.statusCode = statusCode;
    }

    /**
     * Construct a CertificateStatus with the given status code and reason
     *
     * @param statusCode the status code
     * @param reason the reason for the status
     */
    public CertificateStatus(int statusCode, String reason) {
        this(statusCode);
        this.reason = reason;
    }

    /**
     * Get the status code
     *
     * @return this <code>CertificateStatus</code>'s status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Get the status code string
     *
     * @return this status code's <code>String</code> representation.
     */
    public String getStatusCodeString() {
        // Out-of-range codes display as UNKNOWN. For example, 7 and -1 both give "UNKNOWN".
        if (statusCode >= 0 && statusCode < statusCodeStrs.length) {
            return statusCodeStrs[statusCode];
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * Set the status code
     *
     * @param statusCode the status code
     */
    public void setStatusCode(int statusCode) {
       this.statusCode = statusCode;
    }

    /**
     * Set the status code from the string representation; an unrecognized
     * string sets the status to UNKNOWN
     *
     * @param statusCodeStr an effective status code
     */
    public void setStatusCode(String statusCodeStr) {
        int i=0;
        int n = statusCodeStrs.length;
        // Exact, case-sensitive linear search: "REVOKED" gives 3, while "revoked" ends with i ==
        // n. A null argument throws NullPointerException.
        for (; i < n && !statusCodeStr.equals(statusCodeStrs[i]); i++);
        if (i >= statusCodeStrs.length) {
            statusCode = UNKNOWN;
        } else {
            statusCode = i;
        }
    }

    /**
     * Get the string reason for this status
     * 
     * @return the reason string
     */
    public String getReason() {
        return reason;
    }

    /**
     * Set the reason for this status
     * 
     * @param reason the reason string
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Get the revocation date
     *
     * @return the revocation date if appropriate
     */
    public Date getRevocationDate() {
        return revocationDate;
    }

    /**
     * Set the revocation date
     *
     * @param revocationDate the revocation date if appropriate
     */
    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    /**
     * Get the <code>String</code> representation of this status.
     *
     * @return the <code>String</code> representation of this status.
     */
    public String toString() {
        // An empty reason is left out, like a null one. The date is shown in Date.toString form.
        String str = "" + getStatusCodeString();
        if (reason != null && reason.length() > 0) {
            str += ", reason = " + reason;
        }
        if (revocationDate != null) {
            str += ", revocationDate = "+revocationDate;
        }
        return str;
    }
}
