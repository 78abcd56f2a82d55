/*
 * Models one X.509 certificate extension as an OID, a critical flag and the raw bytes of its
 * value, and reads or writes it as a DER SEQUENCE. The static inputInstance reads the same fields
 * as input. It then looks the OID up in OIDManager to build the registered subclass, and falls
 * back to a plain X509Extension when none is registered. The encoding is built once and cached in
 * contents. The setters and input clear that cache, so the next output or length call rebuilds it.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * X.509 extensions.
 */
public class X509Extension implements ASN1Object {
  public static final ASN1ObjectID id_netscape_ce = PKIX.id_netscape_ce;
  public static final ASN1ObjectID id_netscape_ce_type = PKIX.id_netscape_ce_type;
  public static final ASN1ObjectID id_set_ce = PKIX.id_set_ce;
  public static final ASN1ObjectID id_set_ce_type = PKIX.id_set_ce_type;

  /** whether the raw value has been decoded */
  protected boolean isDecoded = false;

  private ASN1ObjectID type;
  private boolean critical;
  private byte[] value;
  
  /**
   * Cached encoding built by outputASN1; null means it must be rebuilt from type, critical and
   * value.
   */
  private ASN1Sequence contents = null;
  
  public X509Extension() {
  }
  
  protected X509Extension(ASN1ObjectID extensionType) {
    this(extensionType, false);
  }
  
  /**
   * Leaves value unset; the protected setValue is the way to supply the raw bytes afterwards.
   */
  protected X509Extension(ASN1ObjectID extensionType, boolean isCritical) {
    type = extensionType;
    critical = isCritical;
  }
  
  public X509Extension(ASN1ObjectID extensionType, byte[] rawExtensionData) {
    this(extensionType, false, rawExtensionData);
  }
  
  public X509Extension(ASN1ObjectID extensionType, ASN1Object extensionData) {
    this(extensionType, false, Utils.toBytes(extensionData));
  }
  
  public X509Extension(ASN1ObjectID extensionType, boolean isCritical, 
		       byte[] rawExtensionData) {
    type = extensionType;
    critical = isCritical;
    value = rawExtensionData;    
  }
  
  public X509Extension(ASN1ObjectID extensionType, boolean isCritical, ASN1Object extensionData) {
    this(extensionType, isCritical, Utils.toBytes(extensionData));
  }
  
  public X509Extension(InputStream anASN1Stream) throws IOException {
    input(anASN1Stream);
  }
  
  public X509Extension(ASN1Sequence anASN1Sequence) throws IOException {
    input(anASN1Sequence);
  }

  /**
   * Input an extension and instantiate a new extension object of the appropriate type.
   * @param asn1Stream the DER encoded input stream.
   */
  public static X509Extension inputInstance(InputStream asn1Stream) throws IOException {
    ASN1SequenceInputStream in = new ASN1SequenceInputStream(asn1Stream);
    ASN1ObjectID type = new ASN1ObjectID(in);
    boolean isCritical;
    // Tag 1 is the universal BOOLEAN tag. The critical field is optional and an absent one means
    // false, so the current tag is checked before the OCTET STRING is read.
    if (in.getCurrentTag() == 1)  // BOOLEAN tag
      isCritical = ASN1Boolean.inputValue(in);
    else 
      isCritical = false;
    byte[] value = ASN1OctetString.inputValue(in);
    in.terminate();
   
    // The registry maps an extension OID to a class name under the "extension" property; null
    // means no subclass is registered for it.
    String className = OIDManager.getOIDManager().getProperty(type, "extension");
    if (className == null)  // unrecognized object - return generic object
      return new X509Extension(type, isCritical, value);
    X509Extension certExt = null;
    try {
      // The subclass is built through its no-argument constructor, and only critical and value are
      // set here, so its type comes from that constructor, not from the decoded OID. Each
      // reflective failure is rethrown as IOException, including a registered class that is not an
      // X509Extension.
      certExt = (X509Extension) java.lang.Class.forName(className).newInstance();
      certExt.setCritical(isCritical);
      certExt.setValue(value);
    } catch (IllegalAccessException e) {
      throw new IOException(e.toString());
    } catch (InstantiationException e) {
      throw new IOException(e.toString());
    } catch (ClassNotFoundException e) {
      throw new IOException(e.toString());
    } catch (ClassCastException e) {
      throw new IOException(e.toString());
    }
    return certExt;
  }
  
  /**
   * Uses the same registry lookup as inputInstance, so an extension counts as recognized exactly
   * when a subclass class name is registered for its OID.
   */
  public boolean isRecognized() {
    String className = OIDManager.getOIDManager().getProperty(getType(), "extension");
    if (className == null) return false;
    return true;
  }

  /** Alias for getType */
  public ASN1ObjectID getID() {
    return getType();
  }
  
  public ASN1ObjectID getType() {
    return type;
  }
  
  public boolean getCritical() {
    return critical;
  }
  
  protected void setCritical(boolean isCritical) {
    // The critical flag changes what outputASN1 writes, so the cached encoding is dropped.
    critical = isCritical;
    reset();
  }
  
  public byte[] getValue() {
    return value;
  }
  
  protected void setValue(byte[] rawData) {
    value = rawData;
    reset();
    isDecoded = false;
  }
  
  /**
   * Decode the raw value as an ASN.1 object.
   */
  public ASN1Object getASN1Value() throws IOException {
    // Parses the raw bytes anew on every call; the result is not cached.
    UnsyncByteArrayInputStream in = new UnsyncByteArrayInputStream(value);
    return ASN1Utils.inputASN1Object(in);
  }

  // ASN1Object interface methods 
  public void output(OutputStream anASN1Stream) throws IOException {
    outputASN1().output(anASN1Stream);
  }

  private ASN1Sequence outputASN1() {
    if (contents != null)
      return contents;
    ASN1Sequence anASN1Sequence = new ASN1Sequence();
    anASN1Sequence.addElement(type);
    // The BOOLEAN is written only when critical is true, matching input, which reads an absent
    // flag as false; a non-critical extension encodes as just the OID and OCTET STRING.
    if (critical)
      anASN1Sequence.addElement(new ASN1Boolean(critical));
    anASN1Sequence.addElement(new ASN1OctetString(value));
    contents = anASN1Sequence;
    return contents;
  }

  private void reset() {
    contents = null;
  }
    
  public void input(InputStream anASN1Stream) throws IOException {
    // The cache and isDecoded are cleared before parsing starts, so a read that fails partway
    // still leaves no stale encoding behind.
    reset();
    isDecoded = false;
    ASN1SequenceInputStream in = new ASN1SequenceInputStream(anASN1Stream);
    type = new ASN1ObjectID(in);
    if (in.getCurrentTag() == 1)  // BOOLEAN tag
      critical = ASN1Boolean.inputValue(in);
    else 
      critical = false;
    value = ASN1OctetString.inputValue(in);
    in.terminate();
  }

  public void input(ASN1Sequence anASN1Sequence) throws IOException {
    // Re-encodes the sequence into a stream and hands it to the stream reader, so both input paths
    // share one parser.
    InputStream inStream = Utils.toStream(anASN1Sequence);
    input(inStream);
  }

  public int length() {
    return outputASN1().length();
  }
  
  public String toString() {
    StringBuffer str = new StringBuffer();
    str.append("oid = ").append(type).append(", critical = ").append(critical);
    // Hex dumps the raw value without decoding it, so it works the same for unrecognized
    // extensions.
    str.append(", value = ").append(Utils.toHexString(value));
    return str.toString();
  }
}
