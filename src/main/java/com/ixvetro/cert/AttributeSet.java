/*
 * Holds attributes keyed by their type identifier, so each type appears at most once, and encodes
 * them as an ASN.1 set of Attribute encodings. addAttribute and input drop the cached set, and
 * toASN1Set rebuilds it lazily for output and length. addAttributeValue merges a value into the
 * existing attribute of that type, or creates a new attribute when the type is absent.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AttributeSet implements ASN1Object, Cloneable {
  
  private Hashtable attributes;
  /**
   * Cached set built by toASN1Set; null means it must be rebuilt from the table.
   */
  private ASN1Set contents;
  
  public AttributeSet() {
    attributes = new Hashtable();
  }
  
  public AttributeSet(InputStream in) throws IOException {
    input(in);
  }

  /**
   * Returns the attribute previously stored under the same type, or null; the new attribute
   * replaces it.
   */
  public Attribute addAttribute(Attribute attribute) {
    update();
    return (Attribute) attributes.put(attribute.getType(), attribute);
  }
  
  public Attribute addAttribute(ASN1ObjectID type, ASN1Object value) {
    return addAttribute(new Attribute(type, value));
  }
  
  public Attribute addAttribute(ASN1ObjectID type, Vector values) { 
    return addAttribute(new Attribute(type, values));
  }
  
  public Attribute getAttribute(ASN1ObjectID type) {
    if (hasAttribute(type)) {
      return (Attribute) attributes.get(type);
    } else {
      return null;
    }
  }
  
  public void addAttributeValue(ASN1ObjectID type, ASN1Object value) {
    Attribute a = getAttribute(type);
    if (a != null) {
      a.addValue(value);
    } else {
      addAttribute(type, value);
    }
  }
  
  /**
   * Returns the attribute's own value vector, not a copy, or null when the type is absent.
   */
  public Vector getAttributeValues(ASN1ObjectID type) {
    Attribute a = getAttribute(type);
    if (a != null) {
      return a.getValues();
    } else {
      return null;
    }
  }
    
  public int size() {
    return attributes.size();
  }
    
  public boolean isEmpty() {
    return attributes.isEmpty();
  }
  
  public boolean hasAttribute(ASN1ObjectID type) {
    return attributes.containsKey(type);
  }
  
  /**
   * Hashtable key order is unspecified, so toString and toASN1Set list types in that order rather
   * than in insertion order.
   */
  public Enumeration types() {
    return attributes.keys();
  }
  
  /**
   * Hashtable.clone is shallow, so the copy shares the Attribute objects with this set; its cached
   * set starts out null.
   */
  public Object clone() {
    AttributeSet as = new AttributeSet();
    as.attributes = (Hashtable) attributes.clone();
    return as;
  }
  
  public String toString() {
    String s = "{";
    Enumeration e = types();
    while (e.hasMoreElements()) {
      s += " " + e.nextElement();
      if (e.hasMoreElements()) {
        s += ",";
      }
    }
    s += " }";
    return s;
  }
  
  public void input(InputStream in) throws IOException {
    attributes = new Hashtable();
    ASN1SetInputStream ain = new ASN1SetInputStream(in);
    // A while loop accepts an empty set, and a repeated type keeps only the last attribute read
    // for it.
    while (ain.hasMoreData()) {
      Attribute a = new Attribute(ain);
      attributes.put(a.getType(), a);
    }
    ain.terminate();
    update();
  }
  
  public void output(OutputStream out) throws IOException {
    toASN1Set().output(out);
  }
  
  public int length() {
    return toASN1Set().length();
  }
  
  private void update() {
    contents = null;
  }
  
  public ASN1Set toASN1Set() {
    if (contents == null) {
      ASN1Set set = new ASN1Set();
      Enumeration e = types();
      while (e.hasMoreElements()) {
        // Each Attribute is added as an ASN1Object, so its own sequence encoding is written.
        set.addElement((Attribute) attributes.get(e.nextElement()));
      }
      contents = set;
    }
    return contents;
  }
}
