/*
 * Stores a secret as a type identifier plus an ASN.1 value, without checking or interpreting
 * either. input takes both from the inner sequence under the tag-0 wrapper. outputASN1 rebuilds
 * that sequence, puts the value inside a further tag-0 wrapper, appends any attributes and caches
 * the result in contents. The setters and input call reset, which clears this cache and the parent
 * safe's.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PKCS12SecretBag extends PKCS12Bag {

    private PKCS12Safe parent;

    /**
     * Identifies what kind of secret value holds. Both fields stay null until set by the
     * constructor, input or the setters.
     */
    private ASN1ObjectID type;
    private ASN1Object value;

    /**
     * Cached encoding built by outputASN1. Null means it must be rebuilt from type and value.
     */
    private ASN1Sequence contents;

    public PKCS12SecretBag(PKCS12Safe parent) {
        super();
        this.parent=parent;
    }

    public PKCS12SecretBag(PKCS12Safe parent,ASN1ObjectID type,ASN1Object value) {
        this(parent);
        this.type=type;
        this.value=value;
    }

    public PKCS12SecretBag(PKCS12Safe parent,InputStream in) throws IOException {
        this(parent);
        input(in);
    }

    public PKCS12SecretBag(PKCS12Safe parent,ASN1Sequence in) throws IOException {
        this(parent);
        input(in);
    }

    /** @see #PKCS12Bag.reset **/
    void reset() {
        contents=null;
        if (parent!=null) parent.reset();
    }

    /** @see #PKCS12Bag.input **/
    public void input(InputStream in) throws IOException {
        input(new ASN1Sequence(in));
    }

    public void input(ASN1Sequence in) throws IOException {
        // The cache is cleared before parsing, so it is dropped even if the input is malformed.
        reset();
        try {
            ASN1Sequence bag=(ASN1Sequence)
                ((ASN1GenericConstructed) in.elementAt(1)).elementAt(0);
            // Any identifier is accepted here, unlike the certificate bag, which rejects unknown
            // types.
            type=(ASN1ObjectID) bag.elementAt(0);
            // The value is the single object under its own tag-0 wrapper, kept as a generic
            // ASN1Object.
            value=((ASN1GenericConstructed) bag.elementAt(1)).elementAt(0);   
        } catch (ClassCastException e) {
            throw new ASN1FormatException(e.toString());
        } catch (IndexOutOfBoundsException e) {
            throw new ASN1FormatException(e.toString());
        }
    }

    /** @see #PKCS12Bag.output **/
    public void output(OutputStream out) throws IOException {
        outputASN1().output(out);
    }

    private ASN1Sequence outputASN1() {
        if (contents!=null) return contents;
        ASN1Sequence bag=new ASN1Sequence();
        bag.addElement(new ASN1ObjectID(ASN1Utils.pkcsID,12,10,1,5));
        ASN1Sequence sb=new ASN1Sequence();
        sb.addElement(type);
        // The value gets its own tag-0 wrapper, at the position input reads it from.
        sb.addElement(new ASN1GenericConstructed(value,0));
        bag.addElement(new ASN1GenericConstructed(sb,0));
        ASN1Set attrSq=outputAttrsASN1();
        // The attribute set is appended only when outputAttrsASN1 returns one.
        if (attrSq!=null) bag.addElement(attrSq);
        contents=bag;
        return bag;
    }

    public int length() {
        return outputASN1().length();
    }

    public void setSecretType(ASN1ObjectID type) {
        this.type=type;
        // reset runs after the change so that the next output uses the new identifier.
        reset();
    }

    public ASN1ObjectID getSecretType() {
        return type;
    }

    public void setSecretValue(ASN1Object value) {
        this.value=value;
        // reset runs after the change so that the next output encodes the new value.
        reset();
    }
    
    public ASN1Object getSecretValue() {
        return value;
    }

    public String toString() {
        StringBuffer s=new StringBuffer();
        if (friendlyName!=null) {
            s.append("friendlyName = \""+friendlyName+"\", ");
        }
        if (localKeyID!=null) {
            s.append("localKeyID = "+Utils.toHexString(localKeyID)+", ");
        } 
        // An unset type or value is printed as "null", since string concatenation accepts null.
        s.append("type = "+type+", ");
        s.append("value = "+value);
        return s.toString();
    }
}
