/*
 * Key pair, name and attributes flow into one X509 object, which is signed, written and parsed
 * back from the same file; the read copy gets itself as issuer before verify runs.
 */
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.X509Attributes;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.KeyPairGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Makes a self-signed CA certificate, writes its DER to the file named on the command line,
 * reads it back, verifies it and prints it.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024, null);
        KeyPair keys = generator.generateKeyPair();

        X500Name name = new X500Name("CN=Example, O=Security, C=US");
        // Subject and issuer are the same name and the pair's own private key is passed, so the
        // certificate is self-issued.
        X509 cert = new X509(name, keys.getPublic(), name, keys.getPrivate(), BigInteger.ONE, 365);
        X509Attributes attributes = new X509Attributes();
        attributes.setCA(true, true);
        // The two usage flags are ORed into one mask.
        attributes.setKeyUsage(X509Attributes.KEY_CERT_SIGN | X509Attributes.CRL_SIGN, true);
        cert.setAttributes(attributes);
        cert.sign();
        // Without a file argument args[0] throws ArrayIndexOutOfBoundsException; the try block
        // closes the file before it is read back.
        try (OutputStream out = new FileOutputStream(args[0])) {
            cert.output(out);
        }

        X509 read = new X509(new File(args[0]));
        // Being self-issued, the certificate serves as its own issuer for verify.
        read.setIssuerCertificate(read);
        System.out.println("verified: " + read.verify());
        System.out.println(read);
    }
}
