package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An ASN.1 object once constructed, its encoded form is cached in 
 * an byte array.  Used to implement DER set of.
 */

class CachedASN1Object implements ASN1Object {
   
   private byte[] encoded;
   
   CachedASN1Object(ASN1Object e) {
      // The encoding is captured once here, so later changes to the wrapped object do not affect
      // it.
      encoded = Utils.toBytes(e);
   }
   
   public void output(OutputStream out) throws IOException {out.write(encoded);}
   
   /**
    * This wrapper only supports output; it cannot be parsed into.
    */
   public void input(InputStream in) throws IOException {throw new IllegalStateException();}
   
   public int length() {return encoded.length;}
   
   public byte[] getEncoded() {return encoded;}
   
}
