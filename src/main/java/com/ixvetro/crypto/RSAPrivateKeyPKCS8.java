package com.ixvetro.crypto;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An implementation of RSAPrivateKey that can be encrypted.
 *
 * A PrivateKeyPKCS8 instance is used to achieve the encryption
 *
 */
public class RSAPrivateKeyPKCS8 extends RSAPrivateKey implements Streamable {

    /**
     * Holds the wrapped key; the RSA fields inherited from the superclass are always refilled from
     * its decoded key after construction or input.
     */
    private PrivateKeyPKCS8 pkcs8;

    public RSAPrivateKeyPKCS8() {
        pkcs8 = new PrivateKeyPKCS8();
        pkcs8.setMode(0);
    }

    /**
     * Instantiate this instance from an encrypted representation
     * @param password  the password the key in the file is encrypted
     *                  with
     * @param file  the file holding the encrypted representation of
     *              the key
     */
    public RSAPrivateKeyPKCS8(byte[] password, File file)
            throws FileNotFoundException, IOException {
        // The bytes become a String with the platform default charset, so the password must
        // survive that conversion.
        this(new String(password), file);
    }

    /**
     * Instantiate  this object from an encrypted representation
     * @param password  the password the key in the file is encrypted
     *                  with
     * @param file  the file holding the encrypted representation of
     *              the key
     */
    public RSAPrivateKeyPKCS8(String password, File file)
            throws FileNotFoundException, IOException {
        pkcs8 = new PrivateKeyPKCS8(password, file);
        // Copies the decrypted key's encoding into the inherited RSA fields so this object works
        // as a plain RSAPrivateKey.
        super.input(new UnsyncByteArrayInputStream(pkcs8.getKey().getEncoded()));
    }

    /**
     * Initialize this instance to hold this RSAPrivateKey
     */
    public RSAPrivateKeyPKCS8(RSAPrivateKey key, RandomBitsSource rbs)
            throws IOException {
        // Mode 0 matches the mode set by the no-argument constructor.
        pkcs8 = new PrivateKeyPKCS8(key, 0,
                rbs);
        // Loads the inherited fields straight from the given key rather than from the wrapper.
        super.input(new UnsyncByteArrayInputStream(key.getEncoded()));
    }

    /**
     * Set the password used to encrypt this object
     */
    public void setPassword(byte[] pw) {
        // The bytes become a String with the platform default charset before reaching the wrapper.
        setPassword(new String(pw));
    }

    /**
     * Set the password used to encrypt this object
     */
    public void setPassword(String pw) {
        pkcs8.setPassword(pw);
    }

    /**
     * @return an instance of this object
     */
    public RSAPrivateKey getKey() {
        return this;
    }

    /**
     * @param in an ASN1Object encoding of this RSAPrivateKey.
     * @throws InvalidInputException
     */
    public void input(InputStream in) throws IOException {
        // The stream holds the wrapped form, so it is read by the wrapper first and the inner key
        // is then re-parsed into the inherited fields.
        pkcs8.input(in);
        super.input(new UnsyncByteArrayInputStream(pkcs8.getKey().getEncoded()));
    }

    /**
     *  Output an encoded version of this key to a stream.
     * @param out the sream where the encoding will be wriiten.
     * @throws IOException
     */
    public void output(OutputStream out) throws IOException {
        // Writes the wrapped form, not the plain RSA encoding, so output and input stay symmetric.
        pkcs8.output(out);
    }

    /**
     *  Get the number of bytes in an encoded version of this RSAPrivateKey.
     * @return the length of the encoded version
     */
    public int length() {
        return pkcs8.length();
    }
}
