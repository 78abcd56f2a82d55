package com.ixvetro.crypto;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Is a wrapper class for encrypting/decrypting an Object whose fields one 
 * would like to protect. 
 *
 * Simply create a PasswordProtectedObject by specifying the object to 
 * "hide", and the PKCS5 object necessary to encrypt that object. Then
 * encrypt it. Once that object is encrypted, it can be serialized and 
 * transmitted. Only the encrypted form is serialized.
 *
 * On reception, set the password of the PKCS5 object to the value
 * used by the sender and decrypt the object.
 *
 * When the object is decrypted, it can then be cast into 
 * the appropriate class.
 *
 * For example, to hide a PrivateKey object:
 *
 * PasswordProtectedObject po = new PasswordProtectedObject(privateKey, rbs);
 * po.setPassword("password");
 * po.encrypt();
 * oos.writeObject(po);
 *
 *
 * On reception, to recover the original object:
 *
 * PasswordProtectedObject po = (PasswordProtectedObject)ois.readObject();
 * po.setPassword("password");
 * PrivateKey privateKey = (PrivateKey)po.decrypt();
 *
 */ 

public class PasswordProtectedObject implements Serializable {
    /**
     * Serialized together with encryptedData. The receiver sets the password on it before calling
     * decrypt.
     */
    protected PKCS5 pkcs5;

    protected byte[] encryptedData;

    /**
     * Stores the unencrypted form of the object
     */
    protected transient Serializable obj;

    /**
     * This form leaves pkcs5 null, so setPKCS5 must be called before setPassword, encrypt or
     * decrypt.
     */
    public PasswordProtectedObject(){
        super();
    }

    public PasswordProtectedObject(PKCS5 pkcs5){
        super();
        this.pkcs5 = pkcs5;
    }
    public PasswordProtectedObject(int mode, RandomBitsSource rbs){
        this(new PKCS5(mode, rbs));
    }
    public PasswordProtectedObject(int mode){
        this(mode, RandomBitsSource.getDefault());
    }


    public PasswordProtectedObject(Serializable obj, PKCS5 pkcs5){
        this(pkcs5);
        this.obj = obj;
    }
    public PasswordProtectedObject(Serializable obj, int mode, RandomBitsSource rbs){
        this(mode, rbs);
        this.obj = obj;
    }
    public PasswordProtectedObject(Serializable obj, int mode){
        this(obj, mode, RandomBitsSource.getDefault());
    }
    public PasswordProtectedObject(Serializable obj, RandomBitsSource rbs){
        // Mode 3 is what every constructor without a mode argument uses.
        this(obj, 3, rbs);
    }
    public PasswordProtectedObject(Serializable obj){
        this(obj, 3, RandomBitsSource.getDefault());
    }

    public void setPKCS5(PKCS5 pkcs5){
        this.pkcs5 = pkcs5;
    }

    public PKCS5 getPKCS5(){
        return pkcs5;
    }

    public void setPassword(String password){
        pkcs5.setPassword(password);
    }

    public void setObject(Serializable obj){
        this.obj = obj;
    }
    /**
     * 1. Serializes and then encrypts the Serializable object.
     * 2. Nulls out the unencrypted field, so it cannot
     *    be accessed directly.
     */
    public void encrypt()throws IOException{
        // Serialize the object into memory
        UnsyncByteArrayOutputStream bos=new UnsyncByteArrayOutputStream();
        ObjectOutputStream oos=new ObjectOutputStream(bos);

        oos.writeObject(obj);
        // Closing flushes the object stream, so bos holds the complete serialized form before it
        // is encrypted.
        oos.close();

        // encrypt the byte stream
        try{
            encryptedData = pkcs5.encrypt(bos.toByteArray());
        }
        catch(CipherException ce){
            // CipherException is wrapped so callers handle a single checked exception type.
            throw new IOException(ce.toString());
        }

        // obj is cleared only after encryption succeeds; on failure it stays set. Calling encrypt
        // again without setObject encrypts a null reference.
        obj = null;
    }
    /**
     * Decrypts and deserializes the password protected object.
     */
    public Object decrypt()throws CipherException, IOException, ClassNotFoundException{
        // Each call deserializes a new copy and never restores obj, so callers keep the returned
        // object themselves.
        byte [] newSerData = pkcs5.decrypt(encryptedData);
        return (new ObjectInputStream(new UnsyncByteArrayInputStream(newSerData))).readObject();
    }

}
