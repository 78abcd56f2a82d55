package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An algorithm identifier. Included in the algorithm identifier are the id of the
 * algorithm (identified by an object ID) and optional parameters used by the
 * algorithm.
 */
public class AlgorithmIdentifier implements ASN1Object, Cloneable {
	/**
	 * Creates an instance of the AlgorithmIdentifier.
	 * @param id the id of the algorithm
	 * @param p the parameters used by the algorithm. If no parameters are
	 * used ASN.1 NULL object should be specified here.
	 */
	public AlgorithmIdentifier(ASN1ObjectID id, ASN1Object p) {
		oid = id;
		params = p;
	}

	/**
	 * Creates an instance of the AlgorithmIdentifier. If withAsnNull is true then
	 * ASN.1 NULL will be used as the parameters. If withAsnNull is
	 * false then no parameters will be used.
	 *
	 * @param id the id of the algorithm
	 * @param withAsnNull whether an ASN.1 NULL will be used as the parameters
	 */
	public AlgorithmIdentifier(ASN1ObjectID id, boolean withAsnNull) {
		oid = id;
		
		if (withAsnNull) {
			params = new ASN1Null();
		} else {
			params = null; 
		}
	}

	/**
	 * Creates an instance of the AlgorithmIdentifier. The parameters used are
	 * ASN.1 NULL.
	 *
	 * @param id the id of the algorithm
	 */
	public AlgorithmIdentifier(ASN1ObjectID id) {
		this(id, true);
	}

	/**
	 * Creates an AlgorithmIdentifier instance from an encoding of the
	 * AlgorithmIdentifier in DER ASN.1.
	 * @param in stream containing the DER encoding of the algorithm identifier
	 * @exception IOException if an error occurs in reading the algorithm identifier
	 */
	public AlgorithmIdentifier(InputStream in) throws IOException {
		input(in);
	}

	/**
	 * Creates an AlgorithmIdentifier instance from the ASN.1 sequence containing
	 * the parsed ASN.1 from an algorithm identifier.
	 * @param a the ASN.1 sequence parsed from the encoding of an algorithm identifier
	 * @exception ASN1FormatException if there is an error in parsing the input
	 */
	public AlgorithmIdentifier(ASN1Sequence a) throws ASN1FormatException {
		input(a);
	}
	
	/**
	 * For internal use.
	 */
	protected AlgorithmIdentifier() {
		
	}

	/**
	 * Returns the object identifier of this algorithm.
	 */
	public ASN1ObjectID getOID() {
		return oid;
	}

	/**
	 * Returns the parameters used by the algorithm.
	 */
	public ASN1Object getParameters() {
		return params;
	}

	/**
	 * Returns true if and only if the specified object is an AlgorithmIdentifier whose
	 * object id equals this object's object id and whose parameters equal this object's parameters.
	 */
	public boolean equals(Object o) {
		// A null or ASN.1 NULL parameter on one side matches either form on the other, so parsed
		// and constructed identifiers compare equal.
		if ((o == null) || !(o instanceof AlgorithmIdentifier))
			return false;

		AlgorithmIdentifier a = (AlgorithmIdentifier)o;

		if (!oid.equals(a.getOID()))
			return false;

		if ((params == null) || (params instanceof ASN1Null)) {
			return ((a.getParameters() == null) || (a.getParameters() instanceof ASN1Null));
		} else {
			if (
				(a.getParameters() == null) ||
				(a.getParameters() instanceof ASN1Null)
			) {
				return false;
			}

			// Non-NULL parameters are compared by their encoded bytes, not by object equality.
			return Utils.areEqual(Utils.toBytes(params), Utils.toBytes(a.getParameters()));
		}
	}
	
	/**
	 * NULL and absent parameters add 0, keeping the hash consistent with equals, which treats them
	 * as equal.
	 */
	public int hashCode() {
		return oid.hashCode() +
			((params == null) || (params instanceof ASN1Null) ? 0 : Utils.hashBytes(params));
	}
	
	public String toString() {
		return "{ oid = " + oid.toStringCompact() + ", parameters = " + params + " }";
	}

	/**
	 * Returns a clone of this algorithm identifier instance.
	 */
	public Object clone() {
		AlgorithmIdentifier	result;
		
		// The protected no-argument constructor leaves every field null until it is filled below.
		result = new AlgorithmIdentifier();
		
		if (oid != null) {
			// The arc array is cloned so the copy shares no mutable state with this instance.
			result.oid = new ASN1ObjectID(oid.getValue().clone());
		}
		
		if (params != null) {
			try {
				// Parameters are copied by encoding and then parsing them again; a write failure
				// is rethrown unchecked because clone declares no checked exception.
				result.params = ASN1Utils.inputASN1Object(Utils.toStream(params));
			} catch (IOException e) {
				throw new StreamableOutputException("Error writing algorithm identifier parameters to stream: " + e.getMessage());
			}
		}
		
		if (contents != null) {
			try {
				// The cached encoding is copied the same way, so the copy does not share it.
				result.contents = new ASN1Sequence(Utils.toStream(contents));
			} catch (IOException e) {
				throw new StreamableOutputException("Error writing algorithm identifier contents to stream: " + e.getMessage());
			}
		}
		
		return result;
	}

	/**
	 * Initializes this instance from the encoding from an input stream.
	 * @param in stream containing the DER encoding of the algorithm identifier
	 * @exception IOException if an error occurs in parsing the algorithm identifier from a stream
	 */
	public void input(InputStream in) throws IOException {
		input(new ASN1Sequence(in));
	}

	/**
	 * A sequence of one element gives null parameters; an empty sequence or a first element that
	 * is not an object ID becomes ASN1FormatException.
	 */
	private void input(ASN1Sequence a) throws ASN1FormatException {
		try {
			oid = (ASN1ObjectID)a.elementAt(0);

			if (a.size() == 1) {
				params = null;
			} else {
				params = a.elementAt(1);
			}

			// Clears the cached encoding so the next output reflects the newly read fields.
			contents = null;
		} catch (ClassCastException e) {
			throw new ASN1FormatException(e.toString());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ASN1FormatException(e.toString());
		}
	}

	/**
	 * Outputs the DER encoding of this algorithm identifier.
	 * @param out the stream to which output will be sent
	 * @exception IOException if an error occurs in writing the algorithm identifier to the stream
	 */
	public void output(OutputStream out) throws IOException {
		toASN1Sequence().output(out);
	}

	/**
	 * Returns the length of the DER encoding of this instance.
	 */
	public int length() {
		return toASN1Sequence().length();
	}

	private ASN1Sequence toASN1Sequence() {
		// The encoding is built once and reused; only input clears it, so the constructed fields
		// must not change afterwards.
		if (contents == null) {
			ASN1Sequence a = new ASN1Sequence();

			a.addElement(oid);

			if (params != null)
				a.addElement(params);

			contents = a;
		}

		return contents;
	}

	private ASN1ObjectID oid;
	private ASN1Object params;

	private ASN1Sequence contents;	/* cached encoding */
}
