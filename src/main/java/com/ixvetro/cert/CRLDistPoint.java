/*
 * Holds one CRL distribution point, an ASN.1 sequence with three optional fields: a point name
 * under [0], reason flags under implicit [1] and issuer names under implicit [2]. Reason flags sit
 * in a boolean array indexed by each CRLReason's value, and reasonsCount records whether any flag
 * may be set. Every mutator and input calls update, which drops the cached encoding so toASN1
 * rebuilds it on the next output or length call. Both parsing and encoding reject a point with all
 * three fields missing.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A <code><strong>CRLDistPoint</strong></code> represents an ASN.1 X.509 CRL
 * distribution item.
 */
public class CRLDistPoint implements ASN1Object {

	// DistributionPoint ::= SEQUENCE {
	private CRLDistPointName 	distPointName = null;		// [0] OPTIONAL
	/**
	 * Null until a flag is set or read; its length is the parsed bit count or
	 * CRLReason.LIST.length.
	 */
	private boolean[] 			reasons; 					// [1] implicit ReasonFlags OPTIONAL,
	/**
	 * Counts set calls, not distinct bits; the clear methods set it to zero once no flag is left
	 * set, and the reasons field is written only while it is above zero.
	 */
	private int					reasonsCount;
	private Vector				crlIssuer = null; 			// [2] implicit GeneralNames OPTIONAL  }

	/**
	 * Cached encoding; transient, so Java serialization skips it.
	 */
	private transient ASN1Object contents = null;

	public CRLDistPoint(CRLDistPointName distPointName) {
		this.distPointName = distPointName;
	}

	public CRLDistPoint(GeneralName crlIssuer) {
		this.crlIssuer = new Vector();
		this.crlIssuer.addElement(crlIssuer);
	}

	public CRLDistPoint(InputStream in) throws IOException {
		input(in);
	}

	public void setDistPointName(CRLDistPointName distPointName) {
		this.distPointName = distPointName;
		update();
	}

	public CRLDistPointName getDistPointName() {
		return distPointName;
	}

	public boolean hasReasonFlag(CRLReason reason) {
		int reasonVal = reason.getValue();
		// A reason whose value is past the array end counts as unset, so value 8 against a 7-slot
		// parsed array gives false.
		return (reasons != null && reasonVal < reasons.length) ? reasons[reasonVal] : false;
	}

	public void setReasonFlag(CRLReason crlReason) {
		doSetReasonFlag(crlReason);		
		update();
	}

	public void setReasonFlags(CRLReason[] crlReasons) {
		for (int i = 0; i < crlReasons.length; i++) {
			doSetReasonFlag(crlReasons[i]);
		}		
		update();
	}

	public void clearReasonFlag(CRLReason crlReason) {
		int crlReasonVal = crlReason.getValue();
		if (reasons != null && crlReasonVal < reasons.length) {
			reasons[crlReasonVal] = false;
			int i = 0;
			while (i < reasons.length && !reasons[i]) i++;
			if (i == reasons.length) reasonsCount = 0;
		}
		update();
	}
	
	public void clearAllReasonFlags() {
		if (reasons != null) {
			for (int i = 0; i < reasons.length; i++) {
				reasons[i] = false;				
			}
			reasonsCount = 0;
			update();
		}
	}

	private void doSetReasonFlag(CRLReason crlReason) {
		// Grows a missing or short array, such as one parsed from a short bit string, to one slot
		// per CRLReason, keeping bits already set.
		if (reasons == null || reasons.length < CRLReason.LIST.length) {
			boolean[] newReasons = new boolean[CRLReason.LIST.length];
			if (reasons != null) {
				System.arraycopy(reasons, 0, newReasons, 0, reasons.length);
			}
			reasons = newReasons;
		}
		reasons[crlReason.getValue()] = true;
		// Setting the same flag twice counts twice; only zero versus above zero matters for
		// encoding.
		reasonsCount++;
	}

	public void addCRLIssuerName(GeneralName crlIssuer) {
		if (this.crlIssuer == null) {
			this.crlIssuer = new Vector();
		}
		this.crlIssuer.addElement(crlIssuer);
		update();
	}
	
	public Vector getCRLIssuerNames() {
		return crlIssuer;
	}

	public void input(InputStream in) throws IOException {
		// Drops the cached encoding first, since every field below is replaced.
		update();
		
		ASN1SequenceInputStream si = new ASN1SequenceInputStream(in);
		
		/* [0] OPTIONAL */
		if (si.hasMoreData() && si.getCurrentTag() == 0) {
			ASN1ConstructedInputStream csi = new ASN1ConstructedInputStream(si, 0);
			distPointName = new CRLDistPointName(csi);
			csi.terminate();
		} else {
			distPointName = null;
		}
		
		/* [1] implicit ReasonFlags OPTIONAL */
		if (si.hasMoreData() && si.getCurrentTag() == 1) {
			// The implicit [1] tag stands in place of the BIT STRING tag, so the tag is rewritten
			// before parsing.
			si.setCurrentTag(3); // read as BIT STRING
			ASN1BitString rFlags = new ASN1BitString(si);
			reasons = new boolean[rFlags.bitLength()];
        	int i = 0;
        	try {
				for (; i < reasons.length; i++) {
					reasons[i] = rFlags.testBit(i);
					// Rises once per bit read, set or not, so a 3-bit string with no bits set
					// gives a count of 3.
					reasonsCount++;
				}
        	} catch (ArrayIndexOutOfBoundsException e) {
        		// A bit index that testBit cannot read becomes a format error naming that index.
        		throw new ASN1FormatException("Unknown reasons flag: " + i);
        	}
		} else {
			reasons = null;
			reasonsCount = 0;
		}
		
		/*
		 * [2] implicit GeneralNames OPTIONAL	}
		 * }
		 */
		if (si.hasMoreData() && si.getCurrentTag() == 2) {
			// The implicit [2] tag stands in place of the SEQUENCE tag of GeneralNames, so it is
			// rewritten before reading the names.
			si.setCurrentTag(ASN1.SEQUENCE); // read as SEQUENCE
			crlIssuer = new Vector();
			ASN1SequenceInputStream ssi = new ASN1SequenceInputStream(si);
			while (ssi.hasMoreData()) {
				crlIssuer.addElement(new GeneralName(ssi));
			}
			ssi.terminate();
		} else {
			crlIssuer = null;
		}
		
		si.terminate();
		
		// A sequence carrying none of the three fields is rejected after it has been fully
		// consumed.
		if (distPointName == null && reasons == null && crlIssuer == null) {
			throw new ASN1FormatException("Empty DRLDistPoint input");
		}
	}

	private ASN1Object toASN1() {
    	if (contents == null) {
			if (distPointName == null && reasons == null && crlIssuer == null) {
				throw new IllegalStateException("Invalid CRLDistPoint, all fields missing");
			}
    		ASN1Sequence distPointSeq = new ASN1Sequence();

			/* [0] OPTIONAL */
			if (distPointName != null) {
				distPointSeq.addElement(new ASN1GenericConstructed(distPointName, 0));
			}
			
			/* [1] implicit ReasonFlags OPTIONAL */
			if (reasons != null && reasonsCount > 0) {
				ASN1BitString rFlags = new ASN1BitString(reasons.length);
				for (int i = 0; i < reasons.length; i++) {
					if (reasons[i]) {
						rFlags.setBit(i);
					}
				}
				distPointSeq.addElement(new ASN1GenericPrimitive(rFlags, 1));
			}
			
			/*
			 * [2] implicit GeneralNames OPTIONAL	}
			 * }
			 */
			if (crlIssuer != null) {
				// Issuer names are wrapped as constructed [2] content, matching the tag input
				// expects.
				distPointSeq.addElement(new ASN1GenericConstructed(crlIssuer, 2));
			}
			
			contents = distPointSeq;
    	}
    	return contents;
	}

	public void output(OutputStream out) throws IOException {
		toASN1().output(out);
	}

	public int length() {
		return toASN1().length();
	}

    private void update() {
    	contents = null;
    }
}
