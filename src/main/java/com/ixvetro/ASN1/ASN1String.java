package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of an ASN.1 primitive string object including 
 * <b>IA5String</b>, <b>PrintableString</b>, <b>TeletexString</b>, 
 * <b>GraphicString</b>, <b>VisibleString</b>, <b>GeneralString</b>,
 * <b>BMPString</b>, <b>UniversalString</b> and <b>UTF8String</b>.
 */

public class ASN1String implements ASN1TaggedObject {
   
   /**
    * Primitive ASN.1 header including tag and length.
    */
   
   private ASN1Header header;
   
   /**
    * Value of this ASN.1 string object.
    */
   
   private String value;
   
   /**
    * Value of this string as UTF8String.
    */
   
   private byte[] valueUTF8;
   
   /** 
    * Default to IA5 unless otherwise specified.
    */
   
   private static final int DEFAULT_TAG = ASN1.IA5STRING;
   
   /**
    * Constructor with parameter <code>value</code>.  The 
    * <code>tag</code> takes the default value IA5STRING.
    * @param value The value of this string object.
    */
   
   public ASN1String(String value) {initialize(value,DEFAULT_TAG);}
   
   /**
    * Constructor that explicitly takes tag value.  One of the 
    * constant ASN.1 string tags as defined in <b>ASN1<b> must be used.
    */
   
   public ASN1String(String value, int tag) {initialize(value,tag);}
   
   public ASN1String(InputStream in) throws IOException {input(in);}
   
   /**
    * Sets the <code>value</code> of this object and creates its header.
    */
   
   private void initialize(String value, int tag) {
      this.value = value;
      int stringlen;
      // The body length depends on the tag. UTF8String uses the encoded byte count, BMPString two
      // bytes per char and UniversalString four. All other types use one byte per char, so "ab"
      // gives 2, or 4 as a BMPString.
      if(tag==ASN1.UTF8STRING) {
         valueUTF8 = Utils.toUTF8(value);
	 stringlen = valueUTF8.length;	 
      } 
      else if(tag == ASN1.BMPSTRING) 
         stringlen = 2*value.length();
      else if(tag == ASN1.UNIVERSALSTRING)
	  stringlen = 4*value.length();
      else 
	  stringlen = value.length();
      // The header is fixed here; output must write exactly stringlen body bytes to match it.
      header = new ASN1Header(tag,ASN1.UNIVERSAL,ASN1.PRIMITIVE,stringlen);
   }
   
   /**
    * Returns the primitive ASN.1 header of this string object.
    */
   
   public ASN1Header getHeader() {return header;}
   
   /**
    * Return the string value.
    */
   
   public String getValue() {return value;}
   
   /**
    * Return the ASN.1 string type in form of one of the constant defined in 
    * ASN1
    */
   
   public int getTag() {return header.getTag();}
   
   public String toString() {
      StringBuffer bf = new StringBuffer();
      switch(header.getTag()) {
         case ASN1.IA5STRING:
	    bf.append("IA5String");
            break;
         case ASN1.PRINTABLESTRING:
	    bf.append("PrintableString");
            break;
         case ASN1.T61STRING:
	    bf.append("T61String");
            break;
         case ASN1.GRAPHICSTRING:
	    bf.append("GraphicString");
            break;
         case ASN1.VISIBLESTRING:
	    bf.append("VisibleString");
            break;
         case ASN1.GENERALSTRING:
	    bf.append("GeneralString");
            break;
         case ASN1.BMPSTRING:
	    bf.append("BMPString");
            break;
         case ASN1.UNIVERSALSTRING:
	    bf.append("UniversalString");
	    break;
	 case ASN1.UTF8STRING:
	    bf.append("UTF8String");
	    break;
         default:
      	    // Any tag outside the supported string types makes toString fail instead of printing a
      	    // value.
      	    throw new IllegalStateException("Unknown ASN.1 string type.");
      }
      bf.append(" \"");
      bf.append(value);
      bf.append('\"');
      return bf.toString();
   }
   
   /**
    * Parse ASN.1 string from <code>InputStream</code>.
    */
   
   public void input(InputStream in) throws IOException {
      StringBuffer sb = new StringBuffer();
      int newTag = inputChunk(in,sb);
      initialize(sb.toString(),newTag);
   }
   
   /**
    * Parse ASN.1 string value from <code>InputStream</code>.  The parser 
    * follows the BER inside.
    */
   
   public static String inputValue(InputStream in) throws IOException {
      StringBuffer sb = new StringBuffer();
      inputChunk(in,sb);
      return sb.toString();
   }
   
   /**
    * Parse out the data from the stream, put them into the given <code>chunk</code>, 
    * and return the tag of the input string.  Repeatedly called if the ASN.1 string is 
    * constructed. The tag of each chunk must be the same.
    */
   
   private static int inputChunk(InputStream in,StringBuffer chunk) throws IOException {
      ASN1Header hdr = new ASN1Header(in);
      // Only universal-class tags are accepted as string types.
      hdr.checkTagClass(ASN1.UNIVERSAL);
      int tag = hdr.getTag();
      if(tag!= ASN1.PRINTABLESTRING &&
         tag!= ASN1.T61STRING && 
         tag!= ASN1.IA5STRING &&
	 tag!= ASN1.GRAPHICSTRING && 
         tag!= ASN1.VISIBLESTRING && 
         tag!= ASN1.GENERALSTRING &&
         tag!= ASN1.BMPSTRING &&
         tag!= ASN1.UNIVERSALSTRING &&
         tag!= ASN1.UTF8STRING)
         throw new ASN1FormatException("Got tag "+tag+" instead of an ASN.1 string type.");
      if(hdr.getEncodingMethod() == ASN1.PRIMITIVE) {
         byte[] body = hdr.readBody(in);
         // BMPString bytes are read as big-endian pairs: 0x00 0x41 gives 'A'. An odd trailing byte
         // is ignored by the loop bound.
         if(tag== ASN1.BMPSTRING) 
            for(int i=0,N=body.length-1;i<N;i+=2)
	       chunk.append((char)((body[i]<<8)|(body[i+1]&0xFF)));    
         else if(tag == ASN1.UNIVERSALSTRING) 
             for(int i=0,N=body.length-1;i<N;i+=4)
		 chunk.append((char)((body[i]<<24)|(body[i+1]<<16)|(body[i+2]<<8)|(body[i+3]&0xFF)));
	 else if(tag == ASN1.UTF8STRING)
	     chunk.append(Utils.fromUTF8(body));
	 else for(int i=0,N=body.length;i<N;i++) 
             chunk.append((char)(body[i]&0xFF));
      } else {
         // A constructed string is the concatenation of its nested chunks in order. Every chunk
         // must carry the outer tag or parsing fails.
         ASN1ConstructedInputStream szin = new ASN1ConstructedInputStream(in,hdr);
         while(szin.hasMoreData()) {
            int chunkTag = inputChunk(szin,chunk);
            if(chunkTag!=tag) 
       	       throw new ASN1FormatException("Got tag "+chunkTag+" instead of "+tag+".");
         }
	 szin.terminate();
      }
      return tag;
   }
  
   /**
    * Outputs the header followed by the string value.
    */
   
   public void output(OutputStream out) throws IOException {
      header.output(out);
      int tag = header.getTag();
      // Each branch writes the body in the same form that initialize used to compute the header
      // length.
      if (tag == ASN1.UTF8STRING)
        out.write(valueUTF8);
      else if(tag == ASN1.BMPSTRING) 
           outputBodyBMP(out,value);
      else if(tag == ASN1.UNIVERSALSTRING)
	  outputBodyUniversal(out,value);
      else 
        outputBodyAscii(out,value);
   }
  
   public int length() {return header.totalLength();}
   
   /**
    * Output the string into DER format as an IA5String.
    */
   
   public static void outputValue(OutputStream out,String value) throws IOException {outputValueWithTag(out,value,ASN1.IA5STRING,ASN1.UNIVERSAL);}
   
   /**
    * Output the string into DER format with universal tag.
    */
   
   public static void outputValue(OutputStream out,String value,int tag) throws IOException {outputValueWithTag(out,value,tag,ASN1.UNIVERSAL);}
   
   /**
    * Output the string into DER format with context-specific tag.
    */
   
   public static void outputValueWithTag(OutputStream out,String value, int tag) throws IOException {outputValueWithTag(out,value,tag,128);}
  
   /**
    * Output the string into DER format.
    */
   
   private static void outputValueWithTag(OutputStream out,String value, int tag,int tagClass) throws IOException {
      // The identifier byte is the class bits plus the tag number. Class 128 marks a
      // context-specific tag.
      out.write(tagClass+tag);
      if(tag == ASN1.UTF8STRING) {
         byte[] ar = Utils.toUTF8(value);
         ASN1Utils.outputLengthBytes(out,ar.length);
         out.write(ar);
      } else if(tag == ASN1.BMPSTRING) {
        // The length bytes are computed the same way as in initialize, so a reader sees a
        // consistent header.
        ASN1Utils.outputLengthBytes(out,2*value.length());
        outputBodyBMP(out,value);
      } else if(tag == ASN1.UNIVERSALSTRING) {
        ASN1Utils.outputLengthBytes(out,4*value.length());
        outputBodyUniversal(out,value);
      } else {
        ASN1Utils.outputLengthBytes(out,value.length());
        outputBodyAscii(out,value);
      }
   }
   
   /**
    * Outputs the string body of the primitive BMP type.
    */
   
   private static void outputBodyBMP(OutputStream out, String value) throws IOException {
      for(int i=0,N=value.length();i<N;++i) {
	 char c = value.charAt(i);
	 // High byte first, matching the big-endian order read back in inputChunk.
	 out.write((byte)(c>>8));
	 out.write((byte)c);
      }
   }

   /**
    * Outputs the string body of the primitive Universal String type.
    */

    private static void outputBodyUniversal(OutputStream out, String value) throws IOException {
	for(int i=0,N=value.length();i<N;i++) {
	    char c = value.charAt(i);
	    // A char is 16 bits wide, so the first two bytes written are always zero.
	    out.write((byte)(c>>24));
	    out.write((byte)(c>>16));
	    out.write((byte)(c>>8));
	    out.write((byte)c);
	}
    }
   
   /**
    * Outputs the string value as straight ASCII codes.
    */
   
   private static void outputBodyAscii(OutputStream out, String value) throws IOException {
      // Only the low eight bits of each char are written. The declared length of one byte per char
      // matches this.
      for(int i=0,N=value.length();i<N;++i) out.write((byte)value.charAt(i));
   }

}
