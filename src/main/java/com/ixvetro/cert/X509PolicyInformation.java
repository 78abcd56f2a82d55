/*
 * Represents one X.509 PolicyInformation: a policy OID, optionally followed by a SEQUENCE of
 * qualifiers, where each qualifier is a two-element SEQUENCE of a type OID and a value. Qualifiers
 * are added generically or through the CPS URI and user notice helpers, which build the value and
 * go through addPolicyQualifier. The encoding is cached in contents and cleared whenever a
 * qualifier is added or input is read.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * X.509 policy information
 */
public class X509PolicyInformation implements ASN1Object {
  private ASN1ObjectID id; 
  /**
   * Null means no qualifiers, and then no qualifier SEQUENCE is written; the elements are built by
   * addPolicyQualifier or taken as decoded by input.
   */
  private Vector policyQualifiers;
  private ASN1Sequence contents;
  
  public X509PolicyInformation() {
  }
 
  public X509PolicyInformation(ASN1ObjectID id) {
    this.id = id;
  }
  
  public X509PolicyInformation(ASN1ObjectID id, Vector policyQualifiers) {
    this.id = id;
    // Stores the caller's Vector itself, so later changes to it show up in this object.
    this.policyQualifiers = policyQualifiers;
  }
  
  public X509PolicyInformation(InputStream policyInfoStream) throws IOException {
    input(policyInfoStream);
  }
  
  /**
   * Adds a qualifier made of the given qualifier type and value.
   * For the anyPolicy policy only the CPS and user notice qualifier
   * types are allowed.
   */
  public void addPolicyQualifier(ASN1ObjectID type, ASN1Object value) {
    // Calls equals on id, so id must be set before qualifiers are added. For anyPolicy only the
    // CPS and user notice types pass; other policies accept any type.
    if (id.equals(PKIX.anyPolicy)) {
      if (!type.equals(PKIX.id_qt_cps) && !type.equals(PKIX.id_qt_unotice))
        throw new IllegalArgumentException("Illegal qualifier type for anyPolicy policy");
    }
    ASN1Sequence qualifier = new ASN1Sequence();
    qualifier.addElement(type);
    qualifier.addElement(value);
    
    // Created only on the first add, so an object with no qualifiers keeps null and omits the
    // qualifier SEQUENCE.
    if (policyQualifiers == null) policyQualifiers = new Vector();
    policyQualifiers.addElement(qualifier);
    reset();
  }
  
  public void addCPSPointer(String uri) {
    // The URI is encoded as an IA5String.
    addPolicyQualifier(PKIX.id_qt_cps, new ASN1String(uri, ASN1.IA5STRING));
  }
  
  public void addUserNotice(String organization, int[] noticeNumbers, String explicitText) {
    // The XOR is true when exactly one of organization and noticeNumbers is null. Example: an
    // organization with null noticeNumbers throws here. Text alone is accepted. All three null
    // passes this test but throws at the next one.
    if ((organization == null) ^ (noticeNumbers == null))
      throw new IllegalArgumentException("Both or neither of organization and noticeNumbers must be present");
    if ((organization == null) && (explicitText == null))
      throw new IllegalArgumentException("No user notice content given");
    ASN1Sequence notice = new ASN1Sequence();
    if (organization != null) {
      // noticeRef is SEQUENCE { organization, SEQUENCE OF INTEGER }; an empty noticeNumbers array
      // yields an empty inner SEQUENCE.
      ASN1Sequence noticeRef = new ASN1Sequence();
      noticeRef.addElement(new ASN1String(organization));
      ASN1Sequence noticeNums = new ASN1Sequence();
      for (int i = 0, n = noticeNumbers.length; i < n; i++)
        noticeNums.addElement(new ASN1Integer(noticeNumbers[i]));
      noticeRef.addElement(noticeNums);
      notice.addElement(noticeRef);
    }
    // When both are given, explicitText is added after noticeRef, which fixes their order in the
    // notice SEQUENCE.
    if (explicitText != null)
      notice.addElement(new ASN1String(explicitText));
    addPolicyQualifier(PKIX.id_qt_unotice, notice);
  }

  public ASN1ObjectID getID() {
    return id;
  }

  public Vector getPolicyQualifiers() {
    // Returns the stored Vector, not a copy.
    return policyQualifiers;
  }
  
  // ASN1Object interface methods 
  public void input(InputStream policyInfoStream) throws IOException {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(policyInfoStream);
    id = new ASN1ObjectID(seq);
    // The qualifier SEQUENCE is optional. When present, its elements are kept as decoded, without
    // the anyPolicy type check that addPolicyQualifier applies.
    if (seq.hasMoreData()) {
      ASN1Sequence policyQualifiersSeq = new ASN1Sequence(seq);
      policyQualifiers = policyQualifiersSeq.elements();
    } else
      policyQualifiers = null;
    seq.terminate();
    reset();
  }

  public void output(OutputStream anASN1Stream) throws IOException {
    outputASN1().output(anASN1Stream);
  }

  private ASN1Sequence outputASN1() {
    if (contents == null) {
      ASN1Sequence anASN1Sequence = new ASN1Sequence();
      anASN1Sequence.addElement(id);
      if (policyQualifiers != null)
        anASN1Sequence.addElement(new ASN1Sequence(policyQualifiers));
      contents = anASN1Sequence;
    }
    return contents;
  }

  public int length() {
    return outputASN1().length();
  }
  
  private void reset() {
    contents = null;
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("id = " + id); 
    // Qualifiers are shown as a hex dump of their encoded SEQUENCE, not decoded.
    if (policyQualifiers != null) buf.append(", policyQualifiers = " +
      Utils.toHexString(Utils.toBytes(new ASN1Sequence(policyQualifiers))));
    return buf.toString();
  }
}
