/*
 * Holds an ordered list of ASN.1 elements as a SEQUENCE and keeps bodyLength equal to the sum of
 * their encoded lengths. getHeader builds the universal SEQUENCE header from that sum when first
 * needed, and every change to the elements clears the cached header. Parsing reads elements from
 * the stream until the sequence body is used up. Output writes the header and then each element in
 * the order it was added.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Implementation of an ASN.1 <b>SEQUENCE</b> object.
 */

public class ASN1Sequence implements ASN1TaggedObject, ASN1Constructed {

   private Vector elements = new Vector();
   private ASN1Header header = null;
   /**
    * Sum of each element's length(), which includes the element's own header; for example,
    * elements of 3 and 5 bytes give 8.
    */
   private int bodyLength;

   public ASN1Sequence() {}

   /**
    * Initialize the class with the first element in the Sequence.
    */

   public ASN1Sequence(ASN1Object o) {
      addElement(o);
   }

   /**
    * Initialize the class from a <b>Vector</b> of <b>ASN1Object</b>s.
    */

   public ASN1Sequence(Vector v) {
      elements = v;
      bodyLength = 0;
      int nElem = elements.size();
      for (int i=0; i< nElem; i++) 
	 bodyLength += ((ASN1Object)elements.elementAt(i)).length();
   }

   /**
    * Initialize the <b>ASN1Sequence</b> from <code>InputStream</code>.
    */

   public ASN1Sequence(InputStream in) throws IOException {
      input(in);
   }

   public ASN1Header getHeader() {
      // The header is built on demand because bodyLength can change until the sequence is encoded.
      if(header==null) header=makeHeader(bodyLength);
      return header;
   }

   public Vector elements() {
      return elements;
   }

   public int size() {
      return elements.size();
   }

   public ASN1Object elementAt(int index) {
      return (ASN1Object)elements.elementAt(index);
   }

   public ASN1Object firstElement() {
      return(ASN1Object)elements.firstElement();
   }

   public ASN1Object lastElement() {
      return (ASN1Object)elements.lastElement();
   }

   /**
    * Append an ASN.1 object at the end of the <b>ASN1Sequence</b>.
    */

   public void addElement(ASN1Object e) {
      elements.addElement(e);
      bodyLength += e.length();
      // Clearing the cache makes the next getHeader use the new body length, so length() and
      // output stay consistent.
      header = null;
   }

   /**
    * Return universal <b>SEQUENCE</b> header for given body length.
    */

   public static ASN1Header makeHeader(int bodyLength) {
      return new ASN1Header(ASN1.SEQUENCE,ASN1.UNIVERSAL,1,bodyLength);
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("SEQUENCE {");
      int n = elements.size();
      for (int i=0; i<n; i++) {
	 sb.append(elements.elementAt(i).toString());
	 // The comma goes between elements only, so an empty sequence prints "SEQUENCE {}".
	 if(i!=elements.size()-1) sb.append(", "); 
      }
      sb.append("}");
      return sb.toString();
   }

   /**
    * Parse <b>ASN1Object</b> from <code>InputStream</code>.
    */

   public void input(InputStream in) throws IOException {
      // The wrapping stream reads the outer header and limits the loop to this sequence's body.
      ASN1SequenceInputStream szin = new ASN1SequenceInputStream(in);
      elements = new Vector();
      bodyLength = 0;
      while(szin.hasMoreData()) {
	 ASN1Object e = ASN1Utils.inputASN1Object(szin);
	 elements.addElement(e); bodyLength += e.length();
      }
      // Called only after the loop has consumed the whole body.
      szin.terminate();
      header = null;
   }

   public int length() {
      return getHeader().totalLength();
   }

   public void output(OutputStream out) throws IOException {
      getHeader().output(out);
      int nElem = elements.size();
      for(int i=0; i<nElem; i++)
	 ((ASN1Object)elements.elementAt(i)).output(out);
   }

   public byte[] getEncoded() {
      return Utils.toBytes(this);
   }

}
