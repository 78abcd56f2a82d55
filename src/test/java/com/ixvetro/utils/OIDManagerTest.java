/*
 * Checks that an OIDManager child loaded from a text table overrides its parent for the OIDs it
 * names and falls back to the parent for the rest. Both tests build the child on the global
 * manager. The first test also installs the child globally to show that Cipher.getInstance builds
 * whatever class the active manager maps. It then restores the parent in finally, so later tests
 * see the default mappings.
 */
package com.ixvetro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.crypto.AES;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.Arcfour;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.DES;
import com.ixvetro.crypto.MD5;
import com.ixvetro.crypto.NullCipher;
import com.ixvetro.crypto.SymmetricKey;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class OIDManagerTest {

    /**
     * A table in the loader's text form: an OID line opens a section and key=class lines map
     * inside it. The '!' line holds an '&' yet must not end the section, and the '&' line with
     * spaces before its OID starts a second section for 1.2.3.4.
     */
    private static final String TABLE =
        "# replaces the RC4 cipher\n"
        + "1.2.840.113549.3.4\n"
        + "cipher=com.ixvetro.crypto.NullCipher\n"
        + "! a comment inside the section & not its end\n"
        + "&  1.2.3.4\n"
        + "messageDigest=com.ixvetro.crypto.MD5\n";

    /** Loaded sections replace the defaults, a child falls back to its parent. */
    @Test
    public void loadedSectionsOverrideAndChildFallsBack() throws Exception {
        OIDManager parent = OIDManager.getOIDManager();
        OIDManager child = new OIDManager(parent);
        // Only the child is loaded; the parent must still map RC4 to Arcfour.
        child.load(new ByteArrayInputStream(TABLE.getBytes()));
        ASN1ObjectID rc4 = AlgID.RC4.getOID();
        assertSame(NullCipher.class, child.getMapping(rc4, "cipher"));
        assertSame(Arcfour.class, parent.getMapping(rc4, "cipher"));
        assertSame(MD5.class, child.getMapping(new ASN1ObjectID("1.2.3.4"), "messageDigest"));
        assertNull(child.getMapping(new ASN1ObjectID("1.2.3.4"), "cipher"));
        // not loaded here: found through the parent
        assertSame(AES.class, child.getMapping(AlgID.aes128_CBC.getOID(), "cipher"));
        assertEquals(PKIX.id_at_commonName, child.getAttributeType("cn"));

        // The finally block puts the parent back even when an assertion fails; without it, later
        // code would keep getting NullCipher for RC4.
        OIDManager.setOIDManager(child);
        try {
            Cipher c = Cipher.getInstance(AlgID.RC4, new SymmetricKey(new byte[16]));
            assertSame(NullCipher.class, c.getClass());
            // The output equals the input here, which shows the child's mapping is the one in use.
            assertArrayEquals(new byte[] {1, 2, 3}, c.encrypt(new byte[] {1, 2, 3}));
        } finally {
            OIDManager.setOIDManager(parent);
        }
        assertSame(Arcfour.class, Cipher.getInstance(AlgID.RC4, new SymmetricKey(new byte[16])).getClass());
    }

    /** A table may end in '&' and a newline; a child's own mappings leave its parent as it was. */
    @Test
    public void trailingAmpersandAndChildMappingsStayLocal() throws Exception {
        OIDManager parent = OIDManager.getOIDManager();
        OIDManager child = new OIDManager(parent);
        // A trailing '&' with no OID after it must not break loading of the sections before it.
        child.load(new ByteArrayInputStream((TABLE + "&\n").getBytes()));
        assertSame(MD5.class, child.getMapping(new ASN1ObjectID("1.2.3.4"), "messageDigest"));
        ASN1ObjectID aes = AlgID.aes128_CBC.getOID(), des = AlgID.desCBC.getOID();
        // A mapping set from a Class and one set from a class name both take effect in the child,
        // and neither reaches the parent.
        child.setMapping(aes, "cipher", NullCipher.class);
        child.setProperty(des, "cipher", NullCipher.class.getName());
        assertSame(NullCipher.class, child.getMapping(aes, "cipher"));
        assertSame(NullCipher.class, child.getMapping(des, "cipher"));
        assertSame(AES.class, parent.getMapping(aes, "cipher"));
        assertSame(DES.class, parent.getMapping(des, "cipher"));
    }
}
