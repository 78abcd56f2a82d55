/*
 * Pairs one object identifier with a single ASN.1 value and encodes them as a two-element
 * sequence. The sequence is cached, and setValue and input clear the cache; the type has no
 * setter.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AttributeTypeAndValue implements ASN1Object {
 
  private ASN1ObjectID type = null;
  private ASN1Object value = null;
  private ASN1Sequence contents;
  
  /**
   * Leaves type and value null until input or setValue supplies them.
   */
  public AttributeTypeAndValue() { }
  
  public AttributeTypeAndValue(ASN1ObjectID type, ASN1Object value) {
    this.type = type;
    this.value = value;
  }
  
  public AttributeTypeAndValue(InputStream in) throws IOException {
    input(in);
  }
  
  public ASN1ObjectID getType() {
    return type;
  }
  
  public ASN1Object getValue() {
    return value;
  }
  
  public void setValue(ASN1Object value) {
    this.value = value;
    update();
  }
  
  public void input(InputStream in) throws IOException {
    ASN1SequenceInputStream ain = new ASN1SequenceInputStream(in);
    type = new ASN1ObjectID(ain);
    // The value is read as whatever ASN.1 object follows the identifier, with no check against the
    // type.
    value = ASN1Utils.inputASN1Object(ain);
    ain.terminate();
    update();
  }
  
  public void output(OutputStream out) throws IOException {
    toASN1Sequence().output(out);
  }
  
  public int length() {
    return toASN1Sequence().length();
  }
  
  private void update() {
    contents = null;
  }
  
  /**
   * Builds the sequence in the order type then value, matching the order input reads them.
   */
  private ASN1Sequence toASN1Sequence() {
    if (contents == null) {
      ASN1Sequence s = new ASN1Sequence();
      s.addElement(type);
      s.addElement(value);
      contents = s;
    }
    return contents;
  }
}
