package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Implementation of an ASN.1 <b>SET</b> object.  This <code>ASN1Set</code>
 * object can be used for encoding a BER, DER SET, or DER SET OF.  From
 * the initiated <code>ASN1Set</code> object decides which one to be  
 * encoded.  If set to BER, the elements are concatenated in the order 
 * they were added to the set.  If set to DER SET OF, the elements are 
 * concatenated in the ascending order of their binary encoding.  If set 
 * to DER SET, then the elements are concatenated in the ascending order
 * of their universal tags.
 */

public class ASN1Set implements ASN1TaggedObject, ASN1Constructed {
   
   /**
    * BER writes elements in insertion order, DER_SET sorts by tag, and DER_SET_OF sorts by encoded
    * bytes.
    */
   public static final int BER = 0;
   
   public static final int DER_SET = 1;
   
   public static final int DER_SET_OF = 2;

   /**
    * A Vector containing the element <code>ASN1Object<code>s.
    */
   
   private Vector elements = new Vector();
   
   /**
    * The length of the body, i.e., the sum of the element length.
    */
   
   private int bodyLength = 0;
   
   /**
    * Header instance once constructed.
    */
   
   private ASN1Header header = null;
   
   /**
    * The DER encoding type of this set.
    */
   
   private int encodingType = DER_SET_OF;
   
   /**
    * Holds sorted elements of this set, reconstructed every time an element is added or
    * the encoding type set.
    */
   
   private ASN1Object[] sortedElements = null;
   
   public ASN1Set() {}
   
   /**
    * Initialize with the first element.
    */
   
   public ASN1Set(ASN1Object o) {addElement(o);}
   
   /**
    * Constructor with elements found in parameter v.
    */
   
   public ASN1Set(Vector v) {
      elements = v;
      bodyLength = 0;
      int nElem = elements.size();
      for(int i=0; i< nElem; i++) 
	 bodyLength += ((ASN1Object)elements.elementAt(i)).length();
   }
   
   /**
    * Initialize with elements from a Enumerator.
    */
   
   public ASN1Set(Enumeration e) {for(;e.hasMoreElements();) addElement((ASN1Object)e.nextElement());}
   
   /**
    * Constructor from an input stream.
    */
   
   public ASN1Set(InputStream in) throws IOException {input(in);}
   
   public ASN1Header getHeader() {
      // Built lazily and cleared whenever elements change, so the length always matches the
      // current body.
      if(header==null) header = new ASN1Header(ASN1.SET,ASN1.UNIVERSAL,1,bodyLength);
      return header;
   }
   
   private ASN1Object[] getSortedElements() {
      // Cached until addElement, setEncodingType or input clears it. Both the element list and the
      // encoding type decide the order.
      if(sortedElements==null) sortedElements = sortElements(elements,encodingType);
      return sortedElements;
   }
   
   public Vector elements() {return elements;}
   
   public int size() {return elements.size();}
   
   public ASN1Object elementAt(int index) {return(ASN1Object)elements.elementAt(index);}
   
   public ASN1Object firstElement() {return(ASN1Object)elements.firstElement();}
   
   public ASN1Object lastElement() {return (ASN1Object)elements.lastElement();}
   
   /**
    * Add a new <code>ASN1Object</code> element.
    */
   
   public void addElement(ASN1Object e) {
      elements.addElement(e);
      bodyLength += e.length();
      header = null;
      // Both caches depend on the element list, so both are invalidated here.
      sortedElements = null;
   }
   
   /**
    * Set the DER encoding type of this set.  Note, the type
    * BER also can be set.  In this case (BER), no sorting applies.  The
    * elements will be added in their added order.
    * @param type One of the constants BER, DER_SET or DER_SET_OF.
    */
   
   public void setEncodingType(int type) {encodingType = type;sortedElements = null;}
   
   /**
    * Return the DER encoding type of this set.
    */
   
   public int getEncodingType() {return encodingType;}
   
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("SET {");
      int n = elements.size();
      for(int i=0; i<n; i++) {
	 sb.append(elements.elementAt(i).toString());
	 if(i!=elements.size()-1) sb.append(", "); 
      }
      sb.append("}");
      return sb.toString();
   }
   
   /**
    * Input from the input stream, and parse its BER.
    */
   
   public void input(InputStream in) throws IOException {
      ASN1SetInputStream szin = new ASN1SetInputStream(in);
      elements = new Vector();
      bodyLength = 0;
      while(szin.hasMoreData()) {
	 ASN1Object e = ASN1Utils.inputASN1Object(szin);
	 elements.addElement(e); bodyLength += e.length();
      }
      szin.terminate();
      header = null;
      // A new parse invalidates any order computed for the previous elements.
      sortedElements = null;
   }
   
   public int length() {return getHeader().totalLength();}
   
   /**
    * Output a BER, DER SET, or DER SET OF depending 
    * on the <code>encodingType</code> parameter.
    */
   
   public void output(OutputStream out) throws IOException {
      getHeader().output(out);
      // BER writes the live vector in insertion order and never builds the sorted cache.
      if(encodingType == BER) {
	 int nElem = elements.size();
	 for(int i=0; i<nElem; i++)
	    ((ASN1Object)elements.elementAt(i)).output(out);
	 return;
      }
      ASN1Object[] sorted = getSortedElements();
      for(int i=0;i<sorted.length;++i) sorted[i].output(out);
   }
      
   /**
    * Sort the given <code>elements</code> and returns a sorted array. 
    * For <code>encodingType</code> BER, the sort is given order.  For 
    * DER_SET, the order is based on ascending order of universal tag. 
    * For DER_SET_OF, the order is based on ascending order of binary 
    * encoding.
    */
   
   static ASN1Object[] sortElements(Vector els,int encodingType) {
      ASN1Object[] sortedElements = new ASN1Object[els.size()];
      for(int i=0,nElements=els.size();i<nElements;++i) 
	 if(encodingType == DER_SET_OF) sortedElements[i] = new CachedASN1Object((ASN1Object)els.elementAt(i));
	 else sortedElements[i] = (ASN1Object)els.elementAt(i);
      // BER keeps the copied array in its original order.
      if(encodingType == BER) return sortedElements;
      qsortElements(sortedElements,0,sortedElements.length-1,encodingType);
      return sortedElements;
   }
   
   
   /**
    * Do the actual element sorting.  
    */
      
   private static void qsortElements(ASN1Object[] ar, int l, int r,int encodingType) { 
      // A range of zero or one element is already sorted.
      if (r - l < 1) return;
      else if(encodingType == BER) return;
      Random rand = new Random();
      // Masking the sign bit keeps the modulo non-negative. For example, -7 becomes a large
      // positive value, and the pivot index always falls within l..r.
      int p = l + ((rand.nextInt()&0x7FFFFFFF) % (r-l+1));
      ASN1Object pivot = ar[p];
      // With the pivot moved to index l, the first scan from the left stops at l at the latest.
      // This keeps j below r, so both recursive ranges shrink.
      ar[p] = ar[l];
      ar[l] = pivot;
      int i = l-1, j = r+1;   
      while (true) {
	 while (compareElements(ar[++i],pivot,encodingType)<0) ;
	 while (compareElements(ar[--j],pivot,encodingType)>0) ;
	 if (i < j) { 
	    ASN1Object temp = ar[i];
	    ar[i] = ar[j];
	    ar[j] = temp;
	 } else {
	    break;
	 }
      }
      // j is the last index of the less-equal partition, j+1 first 
      // index of the greater-equal partition
      qsortElements(ar, l, j,encodingType); // sort less-equal partition
      qsortElements(ar, j + 1, r,encodingType); // sort greater-equal partition
   } 


   /**
    * Compare two elements based on encoding type.  For DER_SET_OF, this is
    * based on their binary encoding.  For DER_SET, it is 
    * based on their universal tags.  The <code>encodingType</code> cannot 
    * be BER.
    */
      
   private static int compareElements(ASN1Object obj1, ASN1Object obj2,int encodingType) {
      if(encodingType == DER_SET) {
         ASN1TaggedObject o1 = (ASN1TaggedObject)obj1;
         ASN1TaggedObject o2 = (ASN1TaggedObject)obj2;
         // Orders by tag number only. Class and constructed bits are not part of the comparison.
         return o1.getHeader().getTag()-o2.getHeader().getTag();
      } 
      byte[] x = ((CachedASN1Object)obj1).getEncoded();
      byte[] y = ((CachedASN1Object)obj2).getEncoded();
      // The comparison is lexicographic on unsigned bytes. 0x80 sorts after 0x7F, and when one
      // array is a prefix of the other, the shorter one sorts first: {0x30,0x01} comes before
      // {0x30,0x01,0x00}.
      int nBytesToCompare = Math.min(x.length,y.length);
      int i=0;
      for(;i<nBytesToCompare;i++) if(x[i]!=y[i]) break;
      if(i == nBytesToCompare) return x.length-y.length;
      return (x[i]&0xFF)-(y[i]&0xFF);
   }
         

}
