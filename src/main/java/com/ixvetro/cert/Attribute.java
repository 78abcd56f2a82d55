/*
 * Models an attribute as one object identifier paired with a list of ASN.1 values. It is encoded
 * as a sequence holding the identifier followed by a set of those values. Each mutator clears a
 * cached sequence, so output and length rebuild it from the current type and values on their next
 * call. input replaces both fields from a stream and clears the cache too.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Attribute implements ASN1Object  {
 
  private ASN1ObjectID type;
  private Vector values;
  /**
   * Cached encoding built lazily by toASN1Sequence; null means it must be rebuilt before output or
   * length.
   */
  private ASN1Sequence seq = null;
 
  public Attribute(ASN1ObjectID type) {
    this.type = type;
    this.values = new Vector();
  }
  
  public Attribute(ASN1ObjectID type, ASN1Object value) {
    this(type);
    addValue(value);
  }
  
  public Attribute(ASN1ObjectID type, Vector values) {
    this(type);
    setValues(values);
  }
    
  /**
   * The values vector is not created here; input assigns a fresh one.
   */
  public Attribute(InputStream in) throws IOException {
    input(in);
  }
  
  public ASN1ObjectID getType() {
    return type;
  }

  public void addValue(ASN1Object value) { 
    values.addElement(value);
    reset();
  }
  
  /**
   * The empty check runs before the current values are removed, so a rejected call leaves them as
   * they were; elements are cast to ASN1Object while copying.
   */
  public void setValues(Vector values) {
    if (values.size() == 0) {
      throw new IllegalArgumentException("Attribute value set may not be empty");
    }
    
    this.values.removeAllElements();
    reset();
    
    for (int i = 0, n = values.size(); i < n; ++i) {
      this.values.addElement((ASN1Object) values.elementAt(i));
    }
  }
  
  public Enumeration values() {
    return values.elements();
  }
  
  /**
   * Returns the internal vector itself, so changes made through it do not clear the cached
   * sequence.
   */
  public Vector getValues() {
    return values;
  }
  
  public int size() {
    return values.size();
  }
  
  public String toString() {
    String s = type + " : {";
    Enumeration e = values();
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
    ASN1SequenceInputStream sin = new ASN1SequenceInputStream(in);
    type = new ASN1ObjectID(sin);
    values = new Vector();
    ASN1SetInputStream vin = new ASN1SetInputStream(sin);
    // The do-while reads one value before asking hasMoreData, so at least one value is always read
    // from the set.
    do {
      values.addElement(ASN1Utils.inputASN1Object(vin));
    } while (vin.hasMoreData());    
    // The inner set stream is terminated before the enclosing sequence stream, following the
    // nesting order.
    vin.terminate();
    sin.terminate();
    reset();
  }
  
  private void reset() {
    seq = null;
  }
  
  private ASN1Sequence toASN1Sequence() {
    if (seq == null) {
      ASN1Sequence s = new ASN1Sequence();
      s.addElement(type);
      s.addElement(new ASN1Set(values()));      
      seq = s;
    } 
    return seq;
  }
  
  public void output(OutputStream out) throws IOException {
    toASN1Sequence().output(out);    
  }
  
  public int length() {
    return toASN1Sequence().length();
  }
}
