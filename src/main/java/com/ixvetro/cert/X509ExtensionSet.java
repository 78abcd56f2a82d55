/*
 * Holds an ordered set of X.509 extensions with at most one per OID, encoded as a SEQUENCE of
 * extensions. extList keeps the output order while extTable gives lookup by OID. addExtension
 * updates both, and each change clears the cached encoding in seq.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.UnsyncHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class X509ExtensionSet implements ASN1Object {
  /**
   * Index from OID to extension, kept in step with extList by addExtension and input.
   */
  private UnsyncHashtable extTable = new UnsyncHashtable();
  /**
   * Insertion order used by output, toString and getExtensions.
   */
  private Vector extList = new Vector();
  private ASN1Sequence seq = null;

  public X509ExtensionSet() {
  }

  public X509ExtensionSet(Vector exts) {
    // Each element is cast to X509Extension, so a Vector holding anything else fails with
    // ClassCastException.
    for (int i = 0, n = exts.size(); i < n; i++)
      addExtension((X509Extension) exts.elementAt(i)); 
  }
  
  public X509ExtensionSet(InputStream anASN1Stream) throws IOException {
    input(anASN1Stream);
  }
  
  /**
   * @return previous extension of same OID - if it exists - or null if 
   * one did not exist
   */
  public X509Extension addExtension(X509Extension ext) {
    reset();
    // A replacement drops the old entry and appends the new one at the end. Example: adding A with
    // oid1, B with oid2, then A2 with oid1 leaves the list as B, A2 and returns A.
    X509Extension oldValue = (X509Extension) extTable.get(ext.getType());
    if (oldValue != null)
      extList.removeElement(oldValue);
    extList.addElement(ext);
    extTable.put(ext.getType(), ext);
    return oldValue;
  }
  
  /**
   * @return the extension of the given type, or null if there isn't one of
   *   that type
   */
  public X509Extension getExtension(ASN1ObjectID type) {
    return (X509Extension) extTable.get(type);
  }

  public Enumeration types() {
    // Keys come from the hash table, so their order need not match extList.
    return extTable.keys();
  }

  public Vector getExtensions() {
    // Returns a new Vector holding the same extension objects, so changing the Vector does not
    // alter this set.
    Vector vec = new Vector();
    for (int i = 0, n = extList.size(); i < n; i++)
      vec.addElement(extList.elementAt(i));
    return vec;
  }
  
  public int size() {
    return extList.size();
  }
  
  public boolean hasExtension(ASN1ObjectID type) {
    return extTable.containsKey(type);
  }
  
  public boolean hasUnrecognizedCriticalExtension() {
    for (int i = 0, n = extList.size(); i < n; i++) {
      X509Extension ext = (X509Extension) extList.elementAt(i);
      // Returns true at the first extension that is critical and has no registered subclass;
      // non-critical unknown extensions are ignored.
      if (ext.getCritical() && ext.isRecognized() == false)
	return true;
    }
    return false;
  }
  
  public String toString() {
    StringBuffer str = new StringBuffer();
    str.append('{');
    for (int i = 0, n = extList.size(); i < n; i++) {
      str.append(extList.elementAt(i).toString());
      if (i < n-1) str.append(", ");
    }
    str.append('}');
    return str.toString();
  }
  
  // ASN1Object interface methods 
  public void input(InputStream anASN1Stream) throws IOException {
    this.extList.removeAllElements();
    this.extTable.clear();
    
    ASN1SequenceInputStream in = new ASN1SequenceInputStream(anASN1Stream);
    while (in.hasMoreData()) {
      // inputInstance picks the registered subclass for each OID. Duplicate OIDs are not rejected:
      // the later one replaces the earlier through addExtension.
      X509Extension ext = X509Extension.inputInstance(in);
      addExtension(ext);
    }
    in.terminate();
    reset();
    // An empty SEQUENCE is a format error, raised after the tables were cleared, so the set is
    // left empty.
    if (size() == 0)
      throw new ASN1FormatException("Extension set must contain at least 1 extension");
  }

  private void reset() {
    seq = null;
  }
  
  private ASN1Sequence toASN1Sequence() {
    // Built once from extList and reused until addExtension or input calls reset.
    if (seq == null) {
      ASN1Sequence anASN1Sequence = new ASN1Sequence();
      for (int i = 0, n = extList.size(); i < n; i++) {
	anASN1Sequence.addElement((X509Extension) extList.elementAt(i));
      }
      seq = anASN1Sequence;
    }
    return seq;
  }

  public void output(OutputStream anASN1Stream) throws IOException {
    toASN1Sequence().output(anASN1Stream);
  }

  public int length() {
    return toASN1Sequence().length();
  }
}
