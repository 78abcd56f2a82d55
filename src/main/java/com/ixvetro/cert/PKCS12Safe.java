/*
 * Represents one PKCS12 content element that holds a list of bags, stored either as plain data or
 * encrypted with a password through PKCS5. input branches on the content type: plain data yields
 * the octet string directly, while encrypted data loads the algorithm parameters into a PKCS5,
 * joins the ciphertext and decrypts it. The plaintext is then parsed bag by bag, and each bag gets
 * this safe as its parent. outputASN1 reverses this: mode -2 writes plain data, and any other mode
 * encrypts with a new PKCS5. The encoding is cached in contents, and reset, called by every
 * mutator, clears it and passes up to the parent PKCS12.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SafeContents.
 * Holds a Vector of SafeBags, used to add or get cert or keys from the PKCS stream.
 * This type also controls or communicates the mode and password used to
 * save the SafeBags on output.
 **/
public class PKCS12Safe implements ASN1Object {

    private PKCS12 parent;

    /**
     * -2 selects plain data on output. Any other value is handed to PKCS5 as the encryption mode.
     */
    private int mode;

    /**
     * Set only when input reads encrypted content or when outputASN1 encrypts. It stays null for a
     * plain safe that has never been encrypted, and toString relies on that.
     */
    private PKCS5 pkcs5;

    private Vector  bags;

    /**
     * Null means the password is taken from the parent PKCS12 through getPassword.
     */
    private String passwd;

    private ASN1Sequence contents; // used to store ASN1 coding of contents

    public PKCS12Safe(PKCS12 p12) {
        super();
        mode=-2; // stream not encrypted by default
        parent=p12;
        bags=new Vector();
    }

    public PKCS12Safe(PKCS12 p12,int mode) {
        this(p12);
        setMode(mode);
    }

    public PKCS12Safe(PKCS12 p12,InputStream in) throws IOException {
        this(p12);
        // The parent is assigned first so that getPassword can fall back to it while input
        // decrypts.
        input(in);
    }

    public PKCS12Safe(PKCS12 p12,ASN1Sequence in) throws IOException {
        this(p12);
        input(in);
    }

    /** @see #PKCS12.reset **/
    void reset() {
        contents=null;
        if (parent!=null) parent.reset();
    }

    /** @see #PKCS12.input **/
    public void input(InputStream in) throws IOException {
        input(new ASN1Sequence(in));
    }

    /**
     * There is no reset at the start. contents is set at the end to the sequence that was read.
     */
    public void input(ASN1Sequence in) throws IOException {
        try {
            ASN1ObjectID contentID=(ASN1ObjectID) in.elementAt(0);
            ASN1GenericConstructed contentVal=
                (ASN1GenericConstructed) in.elementAt(1);
            byte[] decrypted=null;
            if (contentID.equals(ASN1Utils.pkcsID,7,1)) {
            // data
                mode=-2;
                // Plain data: the bag bytes are the octet string inside the tag-0 wrapper.
                decrypted=((ASN1OctetString) contentVal.elementAt(0)).getValue();
            } else if (contentID.equals(ASN1Utils.pkcsID,7,6)) {
            // encrypted data
                ASN1Sequence encryptedContent=
                    (ASN1Sequence) ((ASN1Sequence) contentVal.elementAt(0)).
                    elementAt(1);
                ASN1Sequence algID=(ASN1Sequence) encryptedContent.elementAt(1);
                pkcs5=new PKCS5();
                pkcs5.inputAlgID(algID);
                // The mode is taken from the parsed algorithm, so a re-encryption after a change
                // uses the same scheme.
                mode=pkcs5.getMode();
                ASN1Object encryptedElement=encryptedContent.elementAt(2);
                byte[] encryptedData;
                // A primitive tag-0 element is relabelled as an octet string (tag 4) to get at its
                // bytes.
                if (encryptedElement instanceof ASN1GenericPrimitive) {
                    encryptedData=((ASN1OctetString) ((ASN1GenericPrimitive)
                                             encryptedElement).withTag(4)).getValue();
                } else if (encryptedElement instanceof ASN1GenericConstructed) {
                    // A constructed element holds the ciphertext in segments, which are
                    // concatenated in order. For example, segments of 3 and 5 bytes give 8 bytes,
                    // and the second segment is copied at offset 3.
                    Vector v=((ASN1GenericConstructed) encryptedElement).elements();
                    byte[][] subsegs=new byte[v.size()][0];
                    int length=0;
                    for (int j=0,len=subsegs.length;j<len;j++) {
                        subsegs[j]=((ASN1OctetString) v.elementAt(j)).getValue();
                        length+=subsegs[j].length;
                    }
                    encryptedData=new byte[length];
                    int offset=0;
                    for (int j=0,len=subsegs.length;j<len;j++) {
                        System.arraycopy(subsegs[j],0,encryptedData,offset,subsegs[j].length);
                        offset+=subsegs[j].length;
                    }
                } else {
                    throw new InvalidInputException("Cound not read encrypted content.");
                }
                // The password is resolved at this point. For a safe built from a stream, only the
                // parent's password is available, because setPassword cannot run before the
                // constructor's input.
                pkcs5.setPassword(getPassword());
                decrypted=pkcs5.decrypt(encryptedData);
            } else {
                throw new IOException("Unrecognized ContentType "+contentID);
            }
            ASN1SequenceInputStream input=new ASN1SequenceInputStream(
                new UnsyncByteArrayInputStream(decrypted));
            // Each bag goes through addBag, whose reset sets contents to null. That is why
            // contents is assigned only after this loop. The bags read replace those held before.
            bags=new Vector();
            // Bags are read as consecutive sequences until the decrypted bytes are used up.
            while (input.hasMoreData()) {
                addBag(PKCS12Bag.inputBag(this,new ASN1Sequence(input)));
            }
            input.terminate();
        } catch (ClassCastException e) {
            throw new ASN1FormatException(e.toString());
        } catch (IndexOutOfBoundsException e) {
            throw new ASN1FormatException(e.toString());
        } catch (CipherException e) {
            throw new ASN1FormatException(e.toString());
        }
        // An unchanged safe therefore writes back exactly the sequence it read, ciphertext
        // included, without encrypting again.
        contents=in;
    }

    /** @see #PKCS12.output **/
    public void output(OutputStream out) throws IOException {
        outputASN1().output(out);
    }

    private ASN1Sequence outputASN1() {
        if (contents!=null) return contents;
        ASN1Sequence sq=new ASN1Sequence();
        // All the bags are encoded as one sequence, which is the plaintext to store or encrypt.
        byte[] toEncrypt=Utils.toBytes(new ASN1Sequence(bags));
        if (mode==-2) {
            sq.addElement(new ASN1ObjectID(
                                  ASN1Utils.pkcsID,7,1));
            sq.addElement(
                new ASN1GenericConstructed(
                    new ASN1OctetString(toEncrypt),0));
        } else {
            // A new PKCS5 is built on every rebuild, from the resolved password, the mode and the
            // default random source. It replaces any PKCS5 read by input, so getPKCS5 reflects the
            // last encryption.
            pkcs5=new PKCS5(getPassword(),mode,RandomBitsSource.getDefault());
            byte[] encrypted=null;
            try {
                encrypted=pkcs5.encrypt(toEncrypt);
            } catch (CipherException e) {
                throw new StreamableOutputException(e.toString());
            }
            sq.addElement(new ASN1ObjectID(
                                  ASN1Utils.pkcsID,7,6));
            ASN1Sequence eSq=
                new ASN1Sequence();
            // save 0 version number
            eSq.addElement(new ASN1Integer(0L));
            ASN1Sequence encryptedContent=
                new ASN1Sequence();
            // The inner content type is always data. Only the outer identifier marks the content
            // as encrypted.
            encryptedContent.addElement(
                new ASN1ObjectID(ASN1Utils.pkcsID,7,1));
                // save the algID
            encryptedContent.addElement(pkcs5.outputAlgIDASN1());
                // save the encrypted content
            encryptedContent.addElement(
                new ASN1GenericPrimitive(
                    new ASN1OctetString(encrypted),0));
            eSq.addElement(encryptedContent);
            // The version and the encrypted content info go inside a tag-0 wrapper, which mirrors
            // the path input reads.
            sq.addElement(new ASN1GenericConstructed(eSq,0));
        }
        contents=sq;
        return sq;
    }

    public int length() {
        return outputASN1().length();
    }

    /** Set password for this PKCS12Safe.
        Password is inherited from PKCS12 parent if not set here. **/
    public void setPassword(String passwd) {
        this.passwd=passwd;
        // The cache is cleared so the next output encrypts again with the new password.
        reset();
    }

    public String getPassword() {
        // When no password is set here, a parent must be present.
        return passwd!=null?passwd:parent.getPassword();
    }

    /** Gets the bags in this SafeContents
     * @see PKCS12Bag **/
    public Vector getBags() {
        // Returns the vector itself, not a copy. Adding to it directly leaves contents cached,
        // whereas addBag and setBags call reset.
        return bags;
    }

    public void setBags(Vector v) {
        bags=v;
        reset();
    }

    public void addBag(PKCS12Bag b) {
        bags.addElement(b);
        reset();
    }

    /*
     * Get the (PKCS12) mode of saving the contents of this safe 
     * @see PKCS5
     **/
    public int getMode() {
        return mode;
    }

    /*
     * Set the (PKCS12) mode of saving the contents of this safe 
     * @see PKCS5
     **/
    public void setMode(int newMode) {
        mode=newMode;
        // The new mode is not checked here. It takes effect the next time outputASN1 rebuilds the
        // encoding.
        reset();
    }

    /**
     * Get encryption parameters.
     **/
    public PKCS5 getPKCS5() {
        return pkcs5;
    }

    public String toString() {
        String s;
        // Shows the encryption parameters when they exist and the mode otherwise, then each bag in
        // braces.
        if (pkcs5!=null) {
            s="pkcs5 = {"+pkcs5+"}";
        } else {
            s="mode = "+PKCS5.modeString(mode);
        }
        for (Enumeration e=bags.elements();e.hasMoreElements();) {
            s+=", {"+e.nextElement()+"}";
        }
        return s;
    }

}
