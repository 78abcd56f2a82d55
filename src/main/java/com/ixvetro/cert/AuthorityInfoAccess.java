/*
 * Groups access locations, given as GeneralName values, under their access method identifiers in a
 * hashtable of vectors. It encodes them as a sequence of method-and-location pairs, one pair per
 * location. input reads such a sequence, regroups it by method and requires at least one
 * description. output and length use a cached sequence that addAccessDescription and input clear.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AuthorityInfoAccess implements ASN1Object {
  
  /**
   * Maps each access method identifier to a Vector of GeneralName locations.
   */
  private Hashtable access = new Hashtable();
  private ASN1Sequence contents = null;
  
  public AuthorityInfoAccess() {
    
  }
  
  public AuthorityInfoAccess(InputStream in) throws IOException {
    input(in);
  }
  
  /**
   * Adds an access location for the given access method identifier.
   */
  public void addAccessDescription(ASN1ObjectID accessMethodID, GeneralName accessLoc) {
    // A method seen for the first time gets a new vector; each location is appended, so repeated
    // locations are kept.
    Vector v = (Vector) access.get(accessMethodID);
    if (v == null) {
      v = new Vector();
    }
    v.addElement(accessLoc);
    access.put(accessMethodID, v);
    reset();
    
  }
  
  public Enumeration accessMethods() {
    return access.keys();
  }
  
  public Vector getAccessDescriptions(ASN1ObjectID accessMethodID) {
    Vector v = (Vector) access.get(accessMethodID);
    // An empty vector is reported as null, the same as an absent method, which hasAccessMethod
    // relies on.
    if (v != null && v.size() > 0) {
      return v;
    } else {
      return null;
    }
  }
  
  public boolean hasAccessMethod(ASN1ObjectID id) {
    return getAccessDescriptions(id) != null;
  }
  
  public int methodCount() {
    return access.size();
  }
  
  public String toString() {
    String s = "AuthorityAccessInfo {";
    for (Enumeration methods = accessMethods(); methods.hasMoreElements(); ) {
      ASN1ObjectID m = (ASN1ObjectID) methods.nextElement();
      Vector v = getAccessDescriptions(m);
      if (v != null) {
        for (Enumeration locations = v.elements(); locations.hasMoreElements(); ) {
          GeneralName loc = (GeneralName) locations.nextElement();
          s += " {" + m.toStringCompact() + "," + loc + "}";
        }
      }
    }
    s += " }";
    return s;
  }
  
  public void input(InputStream in) throws IOException {
    reset();
    access = new Hashtable();
    ASN1SequenceInputStream sin = new ASN1SequenceInputStream(in);
    while (sin.hasMoreData()) {
      // Each description is its own nested sequence holding the method identifier and then the
      // location.
      ASN1SequenceInputStream ain = new ASN1SequenceInputStream(sin);
      addAccessDescription(new ASN1ObjectID(ain), new GeneralName(ain));
      ain.terminate();
    }
    sin.terminate();
    // Checked after reading, so an empty outer sequence is fully consumed and then rejected with
    // ASN1FormatException.
    if (access.size() == 0) {
      throw new ASN1FormatException("Sequence must contain at least 1 access description");
    }
  }
  
  public void output(OutputStream out) throws IOException {
    toASN1Sequence().output(out);
  }
  
  public int length() {
    return toASN1Sequence().length();
  }
  
  private ASN1Sequence toASN1Sequence() {
    if (contents == null) {
      ASN1Sequence s = new ASN1Sequence();
      // Output follows hashtable key order, so locations of one method come out together; input
      // (m1,a),(m2,b),(m1,c) is written with a and c adjacent under m1.
      for (Enumeration methods = accessMethods(); methods.hasMoreElements(); ) {
        ASN1ObjectID m = (ASN1ObjectID) methods.nextElement();
        Vector v = getAccessDescriptions(m);
        if (v != null) {
          for (Enumeration locations = v.elements(); locations.hasMoreElements(); ) {
            GeneralName loc = (GeneralName) locations.nextElement();
            ASN1Sequence descriptionSequence = new ASN1Sequence();
            descriptionSequence.addElement(m);
            descriptionSequence.addElement(loc);
            s.addElement(descriptionSequence);
          }
        }
      }
      contents = s;
    }
    return contents;
  }
  
  private void reset() {
    contents = null;
  }
}
