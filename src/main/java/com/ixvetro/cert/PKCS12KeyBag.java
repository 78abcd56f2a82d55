/*
 * Wraps one PrivateKey as a PKCS12 bag. input takes the private-key-info sequence from inside the
 * tag-0 wrapper and hands its bytes to CryptoUtils.inputPrivateKey. outputASN1 places the key
 * itself under tag 0, appends attributes when present and caches the result in contents. input and
 * setPrivateKey call reset, which clears this cache and the parent safe's.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Private key bag.
 * To add a private key to a PKCS12 file, add a PKCS12KeyBag to some PKCS12Safe.
 * @see PKCS12Bag
 **/

public class PKCS12KeyBag extends PKCS12Bag {

    /**
     * Owning safe. When it is null, reset stops at this bag.
     */
    private PKCS12Safe parent;

    private PrivateKey key;

    /**
     * Cached encoding built by outputASN1. Null means it is rebuilt from key on the next output or
     * length call.
     */
    private ASN1Sequence contents;

    public PKCS12KeyBag(PKCS12Safe ps) {
        super();
        parent=ps;
    }

    public PKCS12KeyBag(PKCS12Safe ps,PrivateKey key) {
        this(ps);
        this.key=key;
    }

    public PKCS12KeyBag(PKCS12Safe ps,InputStream in) throws IOException {
        this(ps);
        input(in);
    }

    public PKCS12KeyBag(PKCS12Safe ps,ASN1Sequence in) throws IOException {
        this(ps);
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
        // The cache is cleared before parsing. This method has no handler that converts
        // exceptions, so cast and index errors from a malformed bag propagate as they are.
        reset();
        ASN1Sequence privKeyInfo=(ASN1Sequence) ((ASN1GenericConstructed)
                                             in.elementAt(1)).elementAt(0);
        // The sequence is serialised back into a stream because inputPrivateKey reads from a
        // stream.
        key=CryptoUtils.inputPrivateKey(Utils.toStream(privKeyInfo));
    }

    /** @see #PKCS12Bag.output **/
    public void output(OutputStream out) throws IOException {
        outputASN1().output(out);
    }

    private ASN1Sequence outputASN1() {
        if (contents!=null) return contents;
        ASN1Sequence bag=new ASN1Sequence();
        bag.addElement(new ASN1ObjectID(ASN1Utils.pkcsID,12,10,1,1));
        // The key object goes into the tag-0 wrapper directly, at the same position that input
        // reads privKeyInfo from.
        bag.addElement(new ASN1GenericConstructed(key,0));
        ASN1Set attrSq=outputAttrsASN1();
        if (attrSq!=null) bag.addElement(attrSq);
        contents=bag;
        return bag;
    }

    public int length() {
        // The length is taken from the cached encoding and builds it on first use.
        return outputASN1().length();
    }

    public PrivateKey getPrivateKey() {
        return key;
    }

    public ASN1Sequence getPrivateKeyInfo() {
        // Built from key on each call, independent of the cached contents.
        return CryptoUtils.privateKeyInfo(key);
    }

    public void setPrivateKey(PrivateKey key) {
        this.key=key;
        // Clears the cache after the swap so the new key is written on the next output.
        reset();
    }

    public String toString() {
        String s="";
        if (friendlyName!=null) {
            s+="friendlyName = \""+friendlyName+"\", ";
        }
        if (localKeyID!=null) {
            s+="localKeyID = "+Utils.toHexString(localKeyID)+", ";
        } 
        // Requires key to be set.
        s+=key.toString();
        return s;
    }
}
