/*
 * A bag whose value is a nested sequence of other bags. input parses each element of the inner
 * sequence through PKCS12Bag.inputBag with a null parent. outputASN1 writes the vector back as a
 * sequence under tag 0, appends any attributes and caches the result in contents. Changes made
 * through this bag's methods call reset on this bag and its parent safe. The nested bags are read
 * with no parent, so they have no link back to this bag's cache.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A bag to hold a sequence of PKCS12Bags.
 * @see PKCS12Bag
 **/

public class PKCS12SafeContentsBag extends PKCS12Bag {

    private PKCS12Safe parent;

    /**
     * Null until it is given to the constructor, read by input or created by addBag. toString
     * requires it to be non-null.
     */
    private Vector bags;

    /**
     * Cached encoding built by outputASN1. Null means it must be rebuilt from bags.
     */
    private ASN1Sequence contents;

    public PKCS12SafeContentsBag(PKCS12Safe parent) {
        super();
        this.parent=parent;
    }

    public PKCS12SafeContentsBag(PKCS12Safe parent,Vector bags) {
        this(parent);
        this.bags=bags;
    }

    public PKCS12SafeContentsBag(PKCS12Safe parent,InputStream in) throws IOException {
        this(parent);
        input(in);
    }

    public PKCS12SafeContentsBag(PKCS12Safe parent,ASN1Sequence in) throws IOException {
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
        try {
            // The tag-0 wrapper at element 1 holds the sequence of nested bags.
            ASN1Sequence bag=(ASN1Sequence)
                ((ASN1GenericConstructed) in.elementAt(1)).elementAt(0);
            // The bags that were read replace any held before.
            bags=new Vector();
            for (int j=0,len=bag.size();j<len;j++) {
                // Each element must itself be a bag sequence. A null parent is passed, so the
                // nested bags do not reset this bag or the safe.
                bags.addElement(PKCS12Bag.inputBag(null,(ASN1Sequence)
                                                   bag.elementAt(j)));
            }
        } catch (ClassCastException e) {
            throw new ASN1FormatException(e.toString());
        } catch (IndexOutOfBoundsException e) {
            throw new ASN1FormatException(e.toString());
        }
        // reset runs only after the whole sequence has parsed. A malformed input skips it, and
        // bags may already have been replaced.
        reset();
    }

    /** @see #PKCS12Bag.output **/
    public void output(OutputStream out) throws IOException {
        outputASN1().output(out);
    }

    private ASN1Sequence outputASN1() {
        if (contents!=null) return contents;
        ASN1Sequence bag=new ASN1Sequence();
        bag.addElement(new ASN1ObjectID(ASN1Utils.pkcsID,12,10,1,6));
        // Each nested bag becomes one element of the inner sequence, in vector order.
        ASN1Sequence bagSq=new ASN1Sequence(bags);
        bag.addElement(new ASN1GenericConstructed(bagSq,0));
        ASN1Set attrSq=outputAttrsASN1();
        if (attrSq!=null) bag.addElement(attrSq);
        contents=bag;
        return bag;
    }

    public int length() {
        // The length comes from the full encoding, so the first call also builds and caches it.
        return outputASN1().length();
    }

    public Vector getBags() {
        return bags;
    }

    public void setBags(Vector newBags) {
        bags=newBags;
        reset();
    }

    public void addBag(PKCS12Bag bag) {
        // The vector is created on first use, so a bag made without one can still be filled.
        if (bags==null) bags=new Vector();
        bags.addElement(bag);
        reset();
    }
    public String toString() {
        StringBuffer s=new StringBuffer();
        if (friendlyName!=null) {
            s.append("friendlyName = \""+friendlyName+"\", ");
        }
        if (localKeyID!=null) {
            s.append("localKeyID = "+Utils.toHexString(localKeyID)+", ");
        } 
        s.append("bags = {");
        for (int j=0,len=bags.size();j<len;j++) {
            s.append(bags.elementAt(j).toString());
            // No separator follows the last element. For example, three bags give "bags = {a, b,
            // c}".
            if (j!=len-1) s.append(", ");
        }
        s.append('}');
        return s.toString();
    }
}
