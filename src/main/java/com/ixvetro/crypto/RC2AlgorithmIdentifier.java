package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;

import java.util.HexFormat;

/**
 * The RC2-CBC algorithm identifier (OID 1.2.840.113549.3.2) with the RFC 2268 parameters
 * <PRE>
 * RC2-CBCParameter ::= CHOICE { iv IV, params SEQUENCE { version RC2Version, iv IV } }
 * </PRE>
 * The version encodes the effective key bits: below 256 through the RFC 2268 table (40 bits
 * give 160, 64 give 120, 128 give 58), from 256 to 1024 as the number itself. A bare IV means
 * 32 effective bits.
 */
public class RC2AlgorithmIdentifier extends AlgorithmIdentifier {

    /** RFC 2268 section 6: version = TABLE[effective key bits], for fewer than 256 bits. */
    private static final byte[] TABLE = HexFormat.of().parseHex(
            "bd56eaf2a2f1ac2ab093d19c1b33fdd03004b6dc7ddf324bf7cb459b31bb215a"
            + "419fe1d94a4d9edaa0682cc3275f80363eeefb951afecea834a913f0a63fd80c"
            + "7824af2352c16717f56690e7e807b86048e61e53f392a4728c08156e860084fa"
            + "f47f8a4219f6dbcd148d5012ba3c064eecb33511a1888e2b9499b77174d3e4bf"
            + "3ade960ebc0aed77fc376b03798962c6d7c0d27c6a8b22a35b055d0275d561e3"
            + "188f5551ad1f0b5e85e5c25763ca3d6cb4c5cc70b291590d4720c84f58e001e2"
            + "1638c46f3b0f6546be7e2d7b82f940b51d73f8eb26c787972554b128aa989da5"
            + "646d7ad4108144ef49d6ae2edd765c2fa71cc909699a83cf2939b9e94cff43ab");

    private int effectiveKeyLength;

    private byte[] iv;

    /**
     * Creates an RC2-CBC identifier with the given effective key bits (1 to 1024) and IV. Without
     * an IV the parameters are absent and only this object carries the effective key bits (for
     * SymmetricKeyGenerator).
     *
     * @param effectiveKeyLength the effective key bits
     * @param iv the 8-byte initialization vector, or null
     */
    public RC2AlgorithmIdentifier(int effectiveKeyLength, byte[] iv) {
        // makeParameters is static because the parameters are needed before super returns.
        super(AlgID.RC2_CBC.getOID(), makeParameters(effectiveKeyLength, iv));
        this.effectiveKeyLength = effectiveKeyLength;
        this.iv = iv;
    }

    /**
     * Creates an RC2-CBC identifier from parsed parameters: absent or NULL, a bare IV, or the
     * version and IV sequence.
     *
     * @param oid the object ID
     * @param params the parameters
     * @throws AlgorithmIdentifierException for other parameters
     */
    public RC2AlgorithmIdentifier(ASN1ObjectID oid, ASN1Object params) throws AlgorithmIdentifierException {
        super(oid, params);
        try {
            if (params instanceof ASN1OctetString) {
                iv = ((ASN1OctetString) params).getValue();
                // A bare IV means 32 effective bits.
                effectiveKeyLength = 32;
            } else if (params instanceof ASN1Sequence) {
                ASN1Sequence seq = (ASN1Sequence) params;
                int version = ((ASN1Integer) seq.elementAt(0)).intValue();
                iv = ((ASN1OctetString) seq.elementAt(1)).getValue();
                // A version of 256 or more is the bit count itself.
                effectiveKeyLength = version;
                // Below 256, the version is replaced by the index whose table entry equals it;
                // with no match it stays as read.
                for (int i = 0; (version < 256) && (i < 256); i++) {
                    if ((TABLE[i] & 0xFF) == version) {
                        effectiveKeyLength = i;
                    }
                }
            } else if ((params != null) && !(params instanceof ASN1Null)) {
                throw new AlgorithmIdentifierException("Invalid RC2 parameters " + params);
            }
        } catch (ClassCastException | ArrayIndexOutOfBoundsException ex) {
            // Wrong element types are reported as AlgorithmIdentifierException.
            throw new AlgorithmIdentifierException("Invalid RC2 parameters " + params);
        }
    }

    /**
     * Returns the effective key bits, 0 if the identifier has no parameters.
     *
     * @return the effective key length in bits
     */
    public int getEffectiveKeyLength() {
        // Absent or NULL parameters leave 0 here and null as the IV.
        return effectiveKeyLength;
    }

    /**
     * Returns the initialization vector, null if there is none.
     *
     * @return the IV
     */
    public byte[] getIV() {
        return iv;
    }

    private static ASN1Object makeParameters(int effectiveKeyLength, byte[] iv) {
        if (iv == null) {
            // Without an IV the parameters are omitted, so the effective bits are not encoded.
            return null;
        }
        ASN1Sequence params = new ASN1Sequence();
        // Bits below 256 go through the table and a negative value throws; 256 to 1024 are written
        // as is, so 1024 bits give version 1024.
        params.addElement(new ASN1Integer((effectiveKeyLength < 256) ? (TABLE[effectiveKeyLength] & 0xFF) : effectiveKeyLength));
        params.addElement(new ASN1OctetString(iv));
        return params;
    }
}
