package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * GeneralName maps ASN.1 general name used in other certificate fields such as for
 * subject and issuer alternate name and some CRL extensions<br>
 * <CODE>
 * --naming formats for PKIX<br>
 * GeneralName ::= CHOICE {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;otherName                       [0]     OtherName,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;rfc822Name                      [1]     IA5String,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;dNSName                         [2]     IA5String,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;x400Address                     [3]     ORAddress,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;directoryName                   [4]     Name,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;ediPartyName                    [5]     EDIPartyName,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;uniformResourceIdentifier       [6]     IA5String,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;iPAddress                       [7]     OCTET STRING,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;registeredID                    [8]     OBJECT IDENTIFIER }<br>
 * }
 * </CODE>
 */
public class GeneralName implements ASN1Object {

    /**
     * Type-safe set of name kinds; the constants are compared by identity, and each tag is the
     * context tag number used on the wire.
     */
    public static class Type {
        
        public static final Type OTHER_NAME = 
            new Type(0, "otherName");
        public static final Type RFC822_NAME = 
            new Type(1, "rfc822Name");
        public static final Type DNS_NAME = 
            new Type(2, "dNSName");
        public static final Type X400_ADDRESS = 
            new Type(3, "x400Address");
        public static final Type DIRECTORY_NAME = 
            new Type(4, "directoryName");
        public static final Type EDI_PARTY_NAME = 
            new Type(5, "ediPartyName");
        public static final Type URI = 
            new Type(6, "uniformResourceIdentifier");
        public static final Type IP_ADDRESS = 
            new Type(7, "iPAddress");
        public static final Type REGISTERED_ID = 
            new Type(8, "registeredID");

        /**
         * Context-specific tag number used by getContents when encoding.
         */
        private int tag;
        private String name;

        private Type(int tag, String name) {
            this.tag = tag;
            this.name = name;
        }
        
        private int getTag() {
            return tag;
        }

        public String toString() {
            return name;
        }
    }

    private Type type;
    /**
     * Holds the untagged inner object. The context tag is added only on output.
     */
    private ASN1Object value;
    
    /**
     * Tagged encoding cached by getContents; initialize resets it whenever the name changes.
     */
    private ASN1Object contents = null;

    /**
     * Create general name from given type and value.  Compiler
     * won't catch type which doesn't make sense for given value.
     * @param t Type of name
     * @param name Actual name value
     * @exception IllegalArgumentException Bad name value or type for given value 
     */
    public GeneralName(Type t, ASN1Object name) {
        // Turns the checked validation failure from initialize into an unchecked one, so this
        // constructor declares no IOException.
        try {
            initialize(t, name);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }
    
    /**
     * Create general name from given type and string value.
     * @param t Type of name
     * @param name Actual name value
     * @exception IllegalArgumentException Bad name value or type for given value 
     */
    public GeneralName(Type t, String name) {
        // The string is always stored as an IA5String (tag 22), which initialize accepts only for
        // RFC822_NAME, DNS_NAME and URI. IP_ADDRESS, for one, rejects it because the value is not
        // an ASN1OctetString.
        this(t, new ASN1String(name, ASN1.IA5STRING));
    }

    /**
     * Create general name from given X.500 name 
     * @param name Distinguished name to store in general name
     * @exception IllegalArgumentException Type mismatch which can't actually happen
     */
    public GeneralName(X500Name name) {
        this(Type.DIRECTORY_NAME, name);
    }

    /**
     * Create general name from given input stream 
     * @param i Stream to read encoded general name from
     * @exception java.io.IOException Stream read problem or bad value
     */
    public GeneralName(InputStream i) throws IOException {
        input(i);
    }

    /**
     * Checks that value fits the type by re-parsing its encoding and throwing on mismatch; the
     * parsed objects are discarded. Types without a branch get no check.
     */
    private void initialize(Type type, ASN1Object value) throws IOException {
        if (type == Type.OTHER_NAME) {
            ASN1SequenceInputStream asnin = new 
                ASN1SequenceInputStream(Utils.toStream(value));
            // OtherName must be a SEQUENCE starting with an OBJECT IDENTIFIER followed by an
            // explicit [0] value; only these two opening elements are parsed here.
            new ASN1ObjectID(asnin);
            new ASN1ConstructedInputStream(asnin, 0);
        } else if (type == Type.RFC822_NAME ||
                   type == Type.DNS_NAME ||
                   type ==Type.URI) {
            // must be an IA5String
            if (!(value instanceof ASN1String) ||
                ((ASN1String)value).getTag() != ASN1.IA5STRING) {
                throw new ASN1FormatException
                    ("Invalid value for " + type);
            }
        } else if (type == Type.IP_ADDRESS) {
            if (!(value instanceof ASN1OctetString)) {
                throw new ASN1FormatException
                    ("Invalid value for " + type);
            }
        } else if (type == Type.X400_ADDRESS) {
            new ASN1Sequence(Utils.toStream(value));
        } else if (type == Type.DIRECTORY_NAME) {
            new ASN1Sequence(Utils.toStream(value));
        } else if (type == Type.EDI_PARTY_NAME) {
            new ASN1Sequence(Utils.toStream(value));
        } else if (type == Type.REGISTERED_ID) {
            new ASN1ObjectID(Utils.toStream(value));
        }
        // Fields change only after every check passes, so a rejected value leaves the previous
        // name intact. Clearing the cache stops a stale encoding from being written.
        contents = null;
        this.type = type;
        this.value = value;
    }

    /**
     * Get the type of this general name
     * @return Type of this general name
     */
    public Type getType() {
        return type;
    }

    /**
     * Get the value of this general name
     * @return Value of this general name
     */
    public ASN1Object getValue() {
        return value;
    }

    /**
     * Compare this name to another object
     * @param other Object to compare name to
     * @return true if they're the same
     */
    public boolean equals(Object other) {
        // Two GeneralNames are equal when their types match and their untagged value encodings are
        // identical. A bare ASN1Object is compared with the value encoding alone, ignoring the
        // type.
        if (this == other) return true;
        if (other == null) return false;
        if (getClass() == other.getClass()) {
            GeneralName otherName = (GeneralName) other;
            if (type != otherName.type)
                return false;
            return Utils.areEqual(Utils.toBytes(value), 
                                  Utils.toBytes(otherName.value));
        } else if (other instanceof ASN1Object) {
            return Utils.areEqual(Utils.toBytes(value), 
                                  Utils.toBytes((ASN1Object) other));
        }
        return false;
    }

    /**
     * Hash of the untagged value encoding, consistent with equals
     * @return hash code of this name
     */
    public int hashCode() {
        return Arrays.hashCode(Utils.toBytes(value));
    }

    /**
     * Get string form of general name, for debugging mostly
     * @return String representation
     */
    public String toString() {
        // A name that was never initialized prints as an empty string.
        return (value == null) ? "" : "{ " + type + ": " + value + " }";
    }
    
    public void input(InputStream i) throws IOException {
        PushbackInputStream s;
        // Reuses a caller's PushbackInputStream; the byte just read frees the slot that unread
        // needs below.
        if (i instanceof PushbackInputStream) {
            s = (PushbackInputStream) i;
        } else {
            s = new PushbackInputStream(i);
        }
        int t = s.read();
        if (t == -1) {
            throw new EOFException();
        }
        // Keeps the constructed bit (0x20) of the context tag, so the rewritten universal tag has
        // the same form. For example, a primitive 0x82 becomes 0x16.
        int constructed = t & 0x20;
        Type eType;
        ASN1Object eVal;
        // The low five bits are the tag number. Numbers above 8, including the high tag-number
        // form 31, fall to default.
        switch (t & 0x1F) {
        case 0:
            eType = Type.OTHER_NAME;
            s.unread(ASN1.SEQUENCE | constructed); // reset to sequence
            eVal = new ASN1Sequence(s);
            break;
        case 1:
            eType = Type.RFC822_NAME;
            s.unread(ASN1.IA5STRING | constructed); // reset to IA5String
            eVal = new ASN1String(s);
            break;
        case 2:
            eType = Type.DNS_NAME;
            s.unread(ASN1.IA5STRING | constructed); // reset to IA5String
            eVal = new ASN1String(s);
            break;
        case 3:
            eType = Type.X400_ADDRESS;
            s.unread(ASN1.SEQUENCE | constructed); // reset to sequence
            eVal = new ASN1Sequence(s);
            break;
        case 4:
            eType = Type.DIRECTORY_NAME;
            // directoryName is explicitly tagged, so the original byte goes back and the [4]
            // wrapper is opened around the Name. terminate then consumes the rest of the wrapper.
            s.unread(t); // preserve value
            ASN1ConstructedInputStream is = new 
                ASN1ConstructedInputStream(s, 4);
            eVal = new X500Name(is);
            is.terminate();
            break;
        case 5:
            eType = Type.EDI_PARTY_NAME;
            s.unread(ASN1.SEQUENCE | constructed); // reset to sequence
            eVal = new ASN1Sequence(s);
            break;
        case 6:
            eType = Type.URI;
            s.unread(ASN1.IA5STRING | constructed); // reset to IA5String
            eVal = new ASN1String(s);
            break;
        case 7:
            eType = Type.IP_ADDRESS;
            // An iPAddress tag 0x87 becomes 0x04, so the octets parse as a plain OCTET STRING.
            s.unread(0x4 | constructed); // reset to OCTET_STRING
            eVal = new ASN1OctetString(s);
            break;
        case 8:
            eType = Type.REGISTERED_ID;            
            s.unread(0x6 | constructed); // reset to OBJECT_IDENTIFIER
            eVal = new ASN1ObjectID(s);
            break;
        default:
            throw new ASN1FormatException
                ("Unrecognized tag for GeneralName");
        }
        // Values parsed above still go through the same type checks as constructed ones.
        initialize(eType, eVal);
    }

    /**
     * Mirrors input: every type is implicitly tagged except directoryName, which gets an explicit
     * constructed [4] wrapper around the Name.
     */
    private ASN1Object getContents() {
        if (contents == null) {
            switch (type.getTag()) {
            case 0: case 1: case 2: case 3:
            case 5: case 6: case 7: case 8:
                contents = ASN1Utils.addImplicitTag
                    (value, type.getTag());
                break;
            case 4:
                contents = new ASN1GenericConstructed
                    (value, type.getTag());
                break;
            }
        }
        return contents;
    }

    /**
     * Output this general name in ASN.1 encoded form to given stream
     * @param o Output stream to receive encoded name
     * @exception java.io.IOException Output stream write error or encoding issue 
     */
    public void output(OutputStream o) throws IOException {
        getContents().output(o);
    }
    
    /**
     * Return length of name as would be output
     * @return length of encoded name
     */
    public int length() {
        return getContents().length();
    }
}
