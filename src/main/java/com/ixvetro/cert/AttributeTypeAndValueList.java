/*
 * Keeps AttributeTypeAndValue entries in a vector in insertion order and also indexes them by type
 * in a hashtable. The index serves lookups by type, and the vector serves ordered encoding.
 * addAttribute and input update both structures and clear the cached sequence, which toASN1
 * rebuilds from the vector. Output order and elementAt positions both follow the vector.
 */
package com.ixvetro.cert;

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

public class AttributeTypeAndValueList implements ASN1Object, Cloneable {
  
  private Vector attributes = new Vector();
  private Hashtable attrMap = new Hashtable();

  /**
   * Cached sequence built from the vector; null means toASN1 must rebuild it.
   */
  private transient ASN1Sequence contents;
  
  /**
   * Creates an empty list.
   */
  public AttributeTypeAndValueList() {
  }
  
  /**
   * Create a list of attributes from the specified input stream.
   */
  public AttributeTypeAndValueList(InputStream in) throws IOException {
    input(in);
  }


  /**
   * Adds the attribute, replacing any existing attribute with the same
   * type.
   */
  public AttributeTypeAndValue addAttribute(AttributeTypeAndValue attr) {
    // A replaced entry is removed from the vector and the new one appended, so the type moves to
    // the end; for example [A, B, C] with a new B becomes [A, C, B'].
    AttributeTypeAndValue a = (AttributeTypeAndValue) attrMap.get(attr.getType());
    if (a != null) {
      attributes.removeElement(a);
    }
    attributes.addElement(attr);
    attrMap.put(attr.getType(), attr);
    update();
    return a;
  }
  
  public AttributeTypeAndValue addAttribute(ASN1ObjectID type, ASN1Object value) {
    return addAttribute(new AttributeTypeAndValue(type, value));
  }
 
  public AttributeTypeAndValue getAttribute(ASN1ObjectID type) {
    if (hasAttribute(type)) {
      return (AttributeTypeAndValue) attrMap.get(type);
    } else {
      return null;
    }
  }
  
  public ASN1Object getAttributeValue(ASN1ObjectID type) {
    AttributeTypeAndValue a = getAttribute(type);
    if (a != null) {
      return a.getValue();
    } else {
      return null;
    }
  }
 
  public boolean isEmpty() {
    return attributes.isEmpty();
  }
  
  public boolean hasAttribute(ASN1ObjectID type) {
    return attrMap.containsKey(type);
  }
  
  /**
   * Keys come from the hashtable in unspecified order, unlike elements and elementAt, which follow
   * insertion order.
   */
  public Enumeration types() {
    return attrMap.keys();
  }
  
  public Object clone() {
    try {
      // super.clone also copies the cached sequence reference; the vector and table are then
      // copied shallowly, so both lists share the entry objects.
      AttributeTypeAndValueList alist = (AttributeTypeAndValueList) super.clone();
      alist.attributes = (Vector) attributes.clone();
      alist.attrMap = (Hashtable) attrMap.clone();
      return alist;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("{ ");
    for (int i = 0, n = attributes.size(); i < n; ++i) {
      buf.append(attributes.elementAt(i));
      if (i < n - 1) {
        buf.append(", ");
      }
    }
    buf.append(" }");
    return buf.toString();
  }
  
  /**
   * Returns the live vector; changes made through it update neither the type index nor the cached
   * sequence.
   */
  public Vector elements() {
    return attributes;
  }
  
  public int size() {
    return attributes.size();
  }
  
  public AttributeTypeAndValue elementAt(int i) {
    return (AttributeTypeAndValue) attributes.elementAt(i);
  }

  public void input(InputStream in) throws IOException {
    attributes.removeAllElements();
    attrMap.clear();
    ASN1SequenceInputStream ain = new ASN1SequenceInputStream(in);
    // Unlike addAttribute, a repeated type here keeps both entries in the vector, while the index
    // points to the last one read.
    while (ain.hasMoreData()) {
      AttributeTypeAndValue atv = new AttributeTypeAndValue(ain);
      attributes.addElement(atv);
      attrMap.put(atv.getType(), atv);
    }
    ain.terminate();
    update();
  }
  
  public void output(OutputStream out) throws IOException {
    toASN1().output(out);
  }
  
  public int length() {
    return toASN1().length();
  }
  
  ASN1Sequence toASN1() {
    if (contents == null) {
      contents = new ASN1Sequence(attributes);
    }
    return contents;
  }
  
  private void update() {
    contents = null;
  }
}
