/*
 * Performs RSA encryption and decryption behind the Cipher interface, padding messages with either
 * PKCS#1 v1.5 or OAEP. init reads an AlgorithmIdentifier and sets the shared state: the encoding
 * scheme and, for OAEP, the label, digest and mask generator. The initialize methods also clone
 * one RSA key for both directions. encrypt pads the message into keyLength-1 bytes with encodeV15
 * or encodeOAEP, applies the RSA operation and left-pads the result to the modulus length. decrypt
 * checks the ciphertext, applies RSA, checks that the top byte is zero and hands the remaining
 * keyLength-1 bytes to decodeV15 or decodeOAEP. erase resets the scheme to v1.5 and drops the OAEP
 * helpers.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * An implementation of PKCS1.
 * 
 * <p>
 * The following algorithms are supported and may be specified with an
 * <b>AlgorithmIdentifier</b>.
 * <p>
 * <blockquote> <table bgcolor=white border=3 cellpadding=10 cellspacing=10>
 * <tr align=left><td> <sun:para>Algorithm Name</sun:para> </td>
 * </tr>
 * 
 * <tr> <td> <sun:para>rsaEncryption</sun:para> </td>
 * </tr>
 * <tr> <td> <sun:para>RSAES-OAEP</sun:para> </td>
 * </tr>
 * </table> </blockquote>
 * <p>
 * The first one specifies PKCS1 v1.5 RSA encryption. The second
 * specifies RSA encryption using Optimal Asymmetric Encryption Padding.
 * <p>
 * <b>Keys</b>
 * <p>
 * The following keys are recognized by the PKCS1 class
 * <p>
 * <blockquote> <table bgcolor=white border=3 cellpadding=10 cellspacing=10>
 * <tr> <td><sun:para>Key Class</sun:para> </td>
 * <td><sun:para>Description</sun:para> </td>
 * 
 * </tr>
 * <tr> <td> <sun:para>RSAPublicKey</sun:para> </td>
 * <td><sun:para>An RSA Public Key</sun:para> </td>
 * 
 * </tr>
 * <tr> <td> <sun:para>RSAPrivateKey</sun:para> </td>
 * <td><sun:para>An RSA Private Key</sun:para> </td>
 * 
 * </tr>
 * </table> </blockquote>
 * <p>
 * A PKCS1 object may be used to provide RSA encryption capabilities as
 * a Cipher.
 * <p>
 * 
 */
public final class RSApkcs1 extends Cipher {

    /**
     * Values of encodingScheme; encrypt, decrypt and algName switch on them, and any other value
     * is rejected there as an unknown method.
     */
    private final static int ENCODING_V15 = 1;
    private final static int ENCODING_OAEP = 0;

    private int encodingScheme;

    /**
     * Hash used for the OAEP label hash and named in getAlgID; it is set only by init's OAEP
     * branch and nulled by erase.
     */
    private MessageDigest oaepDigest;

    private MaskGenerator oaepMaskGenerator;

    /**
     * OAEP label L, taken from the pSpecified octet string; its hash fills the first digest-length
     * bytes of the data block.
     */
    private byte[] label;

    /**
     * No key or random source is set here, so a key must be supplied before encrypt or decrypt can
     * pass their assertions.
     */
    public RSApkcs1() {
        super();
        encodingScheme = ENCODING_V15;
    }

    public RSApkcs1(AlgorithmIdentifier a) throws AlgorithmIdentifierException {
        super();
        init(a);
    }

    /**
     * Key and random source are both reset here, so an encryption that needs random padding relies
     * on getRBS to supply a source.
     */
    public void initialize(AlgorithmIdentifier a, Key k)
            throws AlgorithmIdentifierException, InvalidKeyException {
        if (k == null)
            throw new InvalidKeyException("Key cannot be null");
        if (!(k instanceof RSAPublicKey || k instanceof RSAPrivateKey))
            throw new InvalidKeyException(
                    "Key must be an instance of RSAPublicKey or RSAPrivateKey");

        // Runs before any state changes, so an unsupported identifier throws while the previous
        // key is still in place.
        init(a);

        // Calls Cipher's erase, not this class's own erase, which would reset encodingScheme and
        // null the digest and mask generator that init has just set.
        super.erase();
        // The key is cloned, so later changes or erasure of the caller's key do not affect this
        // cipher, and the same copy serves for both encryption and decryption.
        key = (Key) k.clone();
        decryptionKey = key;
        encryptionKey = key;
        releaseOp();
        rbs = null;
    }

    /**
     * Same as the two-argument initialize, but it keeps the given random source for v1.5 padding
     * bytes and OAEP seeds.
     */
    public void initialize(AlgorithmIdentifier a, Key k, RandomBitsSource rbs)
            throws AlgorithmIdentifierException, InvalidKeyException {
        if (k == null)
            throw new InvalidKeyException("Key cannot be null");
        if (!(k instanceof RSAPublicKey || k instanceof RSAPrivateKey))
            throw new InvalidKeyException(
                    "Key must be an instance of RSAPublicKey or RSAPrivateKey");

        init(a);

        super.erase();
        key = (Key) k.clone();
        decryptionKey = key;
        encryptionKey = key;
        releaseOp();
        this.rbs = rbs;
    }

    /**
     * Selects the scheme from the OID. rsaEncryption needs absent or NULL parameters. The OAEP OID
     * needs a pSpecified pSource carrying an octet string label. Any other OID throws.
     */
    private void init(AlgorithmIdentifier a)
            throws AlgorithmIdentifierException {
        if (a.getOID().equals(AlgID.rsaEncryption.getOID())) {
            if (a.getParameters() == null
                    || a.getParameters() instanceof ASN1Null) {
                encodingScheme = ENCODING_V15;
                return;
            } // else fall through to throw
            throw new AlgorithmIdentifierException(
                    "The rsaEncryption OID must be accompanied by NULL parameters");
        } else if (a.getOID().equals(OAEPAlgorithmIdentifier.OAEP_OID)) {
            OAEPAlgorithmIdentifier o;
            // A plain AlgorithmIdentifier with the OAEP OID is rebuilt from its parameters so the
            // hash, mask generation and pSource functions can be read.
            if (a instanceof OAEPAlgorithmIdentifier)
                o = (OAEPAlgorithmIdentifier) a;
            else
                o = new OAEPAlgorithmIdentifier(a.getParameters());

            AlgorithmIdentifier pSource = o.getPSourceFunc();

            if (!pSource.getOID().equals(OAEPAlgorithmIdentifier.P_SPECIFIED_OID)) {
                throw new AlgorithmIdentifierException(
                        "Only pSpecified AlgIDs are supported for OAEP encoding");
            }

            ASN1Object ao = pSource.getParameters();
            if (ao instanceof ASN1OctetString) {
                label = ((ASN1OctetString) ao).getValue();
            }

            else
                throw new AlgorithmIdentifierException(
                        "pSourceFunc parameters must be an instance of ASN1OctetString");

            oaepDigest = MessageDigest.getInstance(o.getHashFunc());
            oaepMaskGenerator = MaskGenerator
                    .getInstance(o.getMaskGenFunc());
            encodingScheme = ENCODING_OAEP;
            return;
        }

        throw new AlgorithmIdentifierException("Unsupported AlgorithmIdentifier: "
                + a);
    }

    /**
     * The input is the keyLength-1 bytes left after decrypt drops the leading zero byte, laid out
     * as maskedSeed (k digest bytes) then maskedDB. With SHA-1, k=20 and a 128-byte modulus,
     * len=127, maskedDB is 107 bytes, and len must be at least 41.
     */
    private byte[] decodeOAEP(byte maskedMessage[]) throws CipherException {
        int len = maskedMessage.length;
        if (oaepDigest == null)
            throw new CipherException("The OAEP encoding method requires a "
                    + "MessageDigest instance. The MessageDigest "
                    + "of this instance has been explicitly set " + "to null");

        if (oaepMaskGenerator == null)
            throw new CipherException("The OAEP encoding method requires a "
                    + "MaskGenerator instance. The MaskGenerator "
                    + "of this instance has been explicitly set " + "to null");

        int k = oaepDigest.getDigestLength();
        if (len < 2 * k + 1)
            throw new CipherException("Decoding error");

        byte[] maskedSeed = new byte[k];
        System.arraycopy(maskedMessage, 0, maskedSeed, 0, k);

        byte[] maskedDB = new byte[len - k];
        System.arraycopy(maskedMessage, k, maskedDB, 0, len - k);

        byte[] seed = null;
        byte[] DB = null;

        // unmask the seed, then the data block
        try {
            // The seed mask is generated from maskedDB and the data block mask from the recovered
            // seed, reversing the order used in encodeOAEP.
            seed = Utils.xor(maskedSeed, oaepMaskGenerator.generateMask(
                    maskedDB, k));
            DB = Utils.xor(maskedDB, oaepMaskGenerator.generateMask(seed, len
                    - k));
        } catch (MaskException e) {
            e.printStackTrace();
            throw new CipherException(e.getMessage());
        }

        byte[] seedHash = new byte[k];
        System.arraycopy(DB, 0, seedHash, 0, k);

        // Calculate the digest on L
        oaepDigest.init();
        if (label != null)
            oaepDigest.update(label);
        oaepDigest.computeCurrent();
        // The first k bytes of the unmasked block must equal the hash of the label, or of no bytes
        // when label is null.
        if (!Utils.areEqual(seedHash, oaepDigest.getDigestBits()))
            throw new CipherException("Decoding error");

        // skip the zero padding after the label hash
        int i;
        // Scans the zero padding after the label hash; if no nonzero byte is found before the end
        // of DB, i equals len-k and decoding fails.
        for (i = k; i < len - k; i++)
            if (DB[i] != 0)
                break;
        if (i == len - k || DB[i] != 1) // check for 0x01
            throw new CipherException("Decoding error");
        // M is what follows the 0x01 separator. For example, in a 107-byte DB with 0x01 at index
        // 30, i becomes 31 and M has 76 bytes.
        i++;

        // M follows the 0x01 byte and runs to the end of DB
        byte[] M = new byte[len - k - i];
        System.arraycopy(DB, i, M, 0, M.length);

        return M;
    }

    /**
     * Builds maskedSeed||maskedDB of len bytes. With k=20 and len=127, the message may be at most
     * 127-40-1=86 bytes.
     */
    private byte[] encodeOAEP(byte[] M, int len) throws CipherException {
        if (oaepDigest == null)
            throw new CipherException("The OAEP encoding method requires a "
                    + "MessageDigest instance. The MessageDigest "
                    + "of this instance has not been configured");

        if (oaepMaskGenerator == null)
            throw new CipherException("The OAEP encoding method requires a "
                    + "MaskGenerator instance. The MaskGenerator "
                    + "of this instance has not been configured");

        int k = oaepDigest.getDigestLength();
        if (M.length > len - 2 * k - 1)
            throw new CipherException("Message too long");

        oaepDigest.init();
        if (label != null)
            oaepDigest.update(label);
        oaepDigest.computeCurrent();

        // A new Java array is zero-filled, so the padding between the label hash and the 0x01 byte
        // needs no explicit writes; a message of maximal length puts 0x01 right after the hash.
        byte[] DB = new byte[len - k];
        // The first k bytes are the hash of L, then the PS string
        // of all 0's, then 0x01, then M...
        System.arraycopy(oaepDigest.getDigestBits(), 0, DB, 0, k);
        DB[DB.length - M.length - 1] = (byte) 1;
        System.arraycopy(M, 0, DB, DB.length - M.length, M.length);

        byte[] seed = new byte[k];
        // The seed is random for each encryption, so the same message and key give different
        // ciphertexts.
        getRBS().randomBytes(seed);

        byte[] seedMask = null;
        byte[] maskedDB = null;

        try {
            seedMask = oaepMaskGenerator.generateMask(seed, DB.length);
            maskedDB = Utils.xor(DB, seedMask);

            // The order mirrors decodeOAEP: DB is masked with MGF(seed), then the seed is masked
            // with MGF(maskedDB).
            byte[] DBmask = oaepMaskGenerator.generateMask(maskedDB, k);
            seed = Utils.xor(seed, DBmask);
        } catch (MaskException e) {
            throw new CipherException(e.getMessage());
        }

        byte[] maskedMessage = new byte[len];
        System.arraycopy(seed, 0, maskedMessage, 0, k);
        System.arraycopy(maskedDB, 0, maskedMessage, k, maskedDB.length);

        return maskedMessage;
    }

    /**
     * The block is keyLength-1 bytes with the leading zero already removed, so byte 0 is the block
     * type. Type 1 is accepted only with a public decryption key and type 2 only with a private
     * one.
     */
    private byte[] decodeV15(byte encryptedBlock[]) throws CipherException {

        int len = encryptedBlock.length;

        if (len < 10 || (encryptedBlock[0] != 2 && encryptedBlock[0] != 1))
            throw new CipherException("Decoding error");

        // block type 1 must be decrypted with a public key
        if (encryptedBlock[0] == 1
                && !((RSAKey) getDecryptionKey()).isPublic())
            throw new CipherException("Decoding error");

        // block type 2 must be decrypted with a private key
        if (encryptedBlock[0] == 2
                && ((RSAKey) getDecryptionKey()).isPublic())
            throw new CipherException("Decoding error");

        // For type 1, every byte before the zero separator must be 0xFF; for type 2, any nonzero
        // bytes are skipped.
        int i = 1;
        if (encryptedBlock[0] == 1) {
            for (; i < len; i++) {
                if (encryptedBlock[i] == 0)
                    break;
                if ((encryptedBlock[i] & 255) != 255)
                    throw new CipherException("Decoding error");
            }
        } else {
            for (; i < len; i++) {
                if (encryptedBlock[i] == 0)
                    break;
            }
        }

        // At least eight padding bytes must precede the separator (i>=9), and a block with no zero
        // separator is rejected.
        if (i == len || i < 9)
            throw new CipherException("Decoding error");

        byte M[] = new byte[len - i - 1];
        System.arraycopy(encryptedBlock, i + 1, M, 0, M.length);
        return M;
    }

    /**
     * Here k is keyLength-1. Example: k=127 and mLen=117 give psLen=10, so byte 0 holds the type,
     * bytes 1..8 hold padding, byte 9 is zero and bytes 10..126 hold M. A longer message leaves
     * fewer than eight padding bytes and is rejected.
     */
    private byte[] encodeV15(byte[] M, int k) throws CipherException {
        int mLen = M.length;

        int psLen = k - mLen;
        if (psLen < 10)
            throw new CipherException("Message too long");

        byte[] encryptedBlock = new byte[k];

        // A public encryption key produces type 2 with random nonzero padding; a private key
        // produces type 1 with 0xFF padding, which decodeV15 pairs with the opposite key kind.
        if (((RSAKey) getEncryptionKey()).isPublic()) {
            // padding bytes are random and nonzero
            RandomBitsSource rbs = getRBS();
            encryptedBlock[0] = 2;
            for (int i = 1; i < psLen - 1; i++) {
                // Zero bytes are redrawn because a zero inside the padding would be read as the
                // separator and cut the message short when decoded.
                byte b = rbs.randomByte();
                while (b == 0) b = rbs.randomByte();
                encryptedBlock[i] = b;
            }
        } else {
            // padding string is ff's so subsequent search
            // for 0's will stop.  Assume byte[] might not
            // be initialized with 0s.
            encryptedBlock[0] = 1;
            for (int i = 1; i < psLen - 1; i++) 
                encryptedBlock[i] = -1;
        }

        // final byte of PS string is always the same
        encryptedBlock[psLen - 1] = 0;
        // last M.length bytes have M value.

        System.arraycopy(M, 0, encryptedBlock, psLen, mLen);

        return encryptedBlock;
    }

    /**
     * The ciphertext must be exactly keyLength bytes and, read as an unsigned big-endian integer,
     * smaller than the modulus.
     */
    public byte[] decrypt(byte b[], int offset, int length, boolean isFinal)
            throws CipherException {
        assertDecryption();

        RSAKey k = (RSAKey) getDecryptionKey();
        BigInteger n = k.getModulus();
        int keyLength = Utils.length(n);

        byte[] encryptedBlock = null;
        // The caller's array is used directly only when the range covers all of it; otherwise the
        // range is copied.
        if (offset == 0 && length == b.length)
            encryptedBlock = b;
        else {
            encryptedBlock = new byte[length];
            System.arraycopy(b, offset, encryptedBlock, 0, length);
        }

        if (encryptedBlock.length != keyLength)
            throw new CipherException("Decryption error");

        BigInteger c = new BigInteger(1, encryptedBlock);

        // reject ciphertexts not smaller than the modulus
        if (c.compareTo(n) >= 0)
            throw new CipherException("Decryption error");

        RSA rsa = new RSA();
        rsa.setKey(k);
        BigInteger M = rsa.performOp(c);

        // The RSA result must be below 256^(keyLength-1), that is, its top byte must be zero, so
        // it fits the keyLength-1 byte buffer.
        if (M.compareTo(BigInteger.valueOf(256).pow(keyLength - 1)) >= 0)
            throw new CipherException("Decryption error");

        // The result is right-aligned in a keyLength-1 byte buffer, so leading zero bytes dropped
        // by the integer conversion are restored before decoding.
        byte encodedMessage[] = Utils.toByteArray(M);
        byte encodedMessage2[] = new byte[keyLength - 1];
        System.arraycopy(encodedMessage, 0, encodedMessage2,
                encodedMessage2.length - encodedMessage.length,
                encodedMessage.length);

        try {
            switch (encodingScheme) {
            case ENCODING_V15:
                return decodeV15(encodedMessage2);

            case ENCODING_OAEP:
                return decodeOAEP(encodedMessage2);

            default:
                throw new CipherException("Unknown encoding method");
            }
        } catch (CipherException e) {
            throw new CipherException("Decryption error");
        }
    }

    /**
     * The output array must have room for the decrypted message at outOffset; its length depends
     * on the padding removed.
     */
    public void decrypt(byte b[], int offset, int length, byte[] output,
            int outOffset) throws CipherException {
        assertDecryption();

        byte message[] = decrypt(b, offset, length);
        System.arraycopy(message, 0, output, outOffset, message.length);
    }

    public byte[] encrypt(byte b[], int offset, int length, boolean isFinal)
            throws CipherException {
        assertEncryption();

        RSAKey k = (RSAKey) getEncryptionKey();
        BigInteger n = k.getModulus();
        int keyLength = Utils.length(n);
        // Encoding into keyLength-1 bytes keeps the padded value below 256^(keyLength-1), which is
        // at most the modulus, so the RSA input is always in range.
        byte encodedBuffer[] = new byte[keyLength - 1];

        byte message[] = null;
        if (offset == 0 && length == b.length)
            message = b;
        else {
            message = new byte[length];
            System.arraycopy(b, offset, message, 0, length);
        }

        try {
            switch (encodingScheme) {
            case ENCODING_V15:
                encodedBuffer = encodeV15(message, keyLength - 1);
                break;
            case ENCODING_OAEP:
                encodedBuffer = encodeOAEP(message, keyLength - 1);
                break;
            default:
                throw new CipherException(
                        "Unknown encoding method: " + encodingScheme);
            }
        } catch (CipherException e) {
            throw new CipherException("Message too long");
        }

        RSA r = new RSA();
        r.setKey(k);
        BigInteger c = r.performOp(new BigInteger(1, encodedBuffer));

        // The ciphertext integer may have fewer than keyLength bytes, so it is right-aligned in a
        // zero-filled keyLength-byte buffer.
        byte c2[] = Utils.toByteArray(c);
        byte outputBuffer[] = new byte[keyLength];

        System.arraycopy(c2, 0, outputBuffer, outputBuffer.length - c2.length,
                c2.length);

        return outputBuffer;
    }

    public void encrypt(byte b[], int offset, int length, byte[] output,
            int outOffset) throws CipherException {
        assertEncryption();

        byte message[] = encrypt(b, offset, length);
        System.arraycopy(message, 0, output, outOffset, message.length);
    }

    /**
     * For OAEP the identifier is rebuilt from the current digest, mask generator and label;
     * otherwise the shared rsaEncryption identifier is returned.
     */
    public AlgorithmIdentifier getAlgID() {
        AlgorithmIdentifier a = null;

        if (encodingScheme == ENCODING_OAEP) {
            AlgorithmIdentifier pSourceFunc = new AlgorithmIdentifier(
                    OAEPAlgorithmIdentifier.P_SPECIFIED_OID,
                    new ASN1OctetString(label));
            a = new OAEPAlgorithmIdentifier(oaepDigest.getAlgID(),
                    oaepMaskGenerator.getAlgID(), pSourceFunc);
        } else
            a = AlgID.rsaEncryption;
        return a;
    }

    public String algName() {
        switch (encodingScheme) {
        case ENCODING_V15:
            return "RSAES-PKCS1-v1_5";
        case ENCODING_OAEP:
            return "RSAES-OAEP";
        }
        return "Unknown encoding method: " + encodingScheme;
    }

    public int getBlockSize() {
        return 0;
    }

    /**
     * The label bytes are zeroed in place but the array stays referenced. Resetting the scheme to
     * v1.5 keeps getAlgID and algName from reaching the nulled OAEP helpers.
     */
    public void erase() {
        super.erase();
        encodingScheme = ENCODING_V15;
        if (label != null)
            Utils.setArray(label, (byte) 0);
        if (oaepDigest != null) {
            oaepDigest.init();
            oaepDigest = null;
        }
        if (oaepMaskGenerator != null) {
            oaepMaskGenerator.erase();
            oaepMaskGenerator = null;
        }
    }

    public int blockSize() {
        return 0;
    }

    /**
     * Per-block operations are refused; this cipher works only through the whole-message encrypt
     * and decrypt methods.
     */
    public void decryptOp(byte[] in, int start, byte[] out, int outStart)
            throws CipherException {
        throw new CipherException("decryptOp illegally used with PKCS1");
    }

    public void encryptOp(byte[] in, int start, byte[] out, int outStart)
            throws CipherException {
        throw new CipherException("encryptOp illegally used with PKCS1");
    }

    /**
     * Changes only the padding scheme and its parameters; the keys and random source stay as they
     * were.
     */
    public void setAlgID(AlgorithmIdentifier a)
            throws AlgorithmIdentifierException {
        init(a);
        releaseOp();
    }

    /**
     * Any symmetric key is rejected, since the RSA operation needs an RSAPublicKey or
     * RSAPrivateKey.
     */
    public void setKey(SymmetricKey k) throws InvalidKeyException {
        throw new InvalidKeyException("Key must be an instance of an RSAKey to be" +
                                      "used with the RSApkcs1 Cipher");
    }

    public void setEncryptionKey(Key k) throws InvalidKeyException {
        if (!(k instanceof RSAPublicKey || k instanceof RSAPrivateKey))
            throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey");
        super.setEncryptionKey(k);
    }

    public void setDecryptionKey(Key k) throws InvalidKeyException {
        if (!(k instanceof RSAPublicKey || k instanceof RSAPrivateKey))
            throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey");
    super.setDecryptionKey(k);
    }}
