/*
 * Checks message digests in three ways. Several algorithms must give known hashes of "abc", both
 * from computeDigest and when fed through DigestInputStream and DigestOutputStream on reset
 * clones. computeCurrent must report a digest without disturbing the running state. The SHA class
 * must choose its variant from the algorithm identifier it is given.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

import org.junit.Test;

public class DigestTest {

    /**
     * The three input bytes shared by every known-answer and computeCurrent check.
     */
    private static final byte[] ABC = {'a', 'b', 'c'};

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    /**
     * Runs one algorithm through three paths that must all give the same hex string: a direct
     * computeDigest, a read through DigestInputStream and a write through DigestOutputStream.
     */
    private static void checkAbc(MessageDigest md, String expected) throws Exception {
        // The algorithm name is the assertion message, so a failure says which digest went wrong.
        assertEquals(md.algName(), expected, hex(md.computeDigest(ABC)));

        // The stream paths use clones reset with init, so they start empty instead of from
        // whatever state md holds after computeDigest.
        MessageDigest in = (MessageDigest) md.clone();
        in.init();
        DigestInputStream dis = new DigestInputStream(new ByteArrayInputStream(ABC), in);
        byte[] buf = new byte[10];
        // The buffer is larger than the input, so a single read returns all 3 bytes and the digest
        // covers the whole input.
        assertEquals(3, dis.read(buf, 0, buf.length));
        assertEquals(md.algName(), expected, hex(dis.computeCurrent()));

        MessageDigest out = (MessageDigest) md.clone();
        out.init();
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        DigestOutputStream dos = new DigestOutputStream(sink, out);
        // The output stream must both hash the bytes and pass them on unchanged to the sink, which
        // the next assertions check separately.
        dos.write(ABC, 0, 3);
        assertEquals(md.algName(), expected, hex(dos.computeCurrent()));
        assertArrayEquals(ABC, sink.toByteArray());
    }

    /** Known answers for "abc", directly and through the digest streams. */
    @Test
    public void abcKnownAnswers() throws Exception {
        checkAbc(MessageDigest.getInstance(AlgID.md2), "da853b0d3f88d99b30283a69e6ded6bb");
        // MD4 is built with its constructor rather than obtained through getInstance.
        checkAbc(new MD4(), "a448017aaf21d8525fc10ae87aa6729d");
        checkAbc(MessageDigest.getInstance(AlgID.md5), "900150983cd24fb0d6963f7d28e17f72");
        checkAbc(MessageDigest.getInstance(AlgID.sha1), "a9993e364706816aba3e25717850c26c9cd0d89d");
        checkAbc(MessageDigest.getInstance(AlgID.sha_256),
                 "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
        checkAbc(MessageDigest.getInstance(AlgID.sha_384),
                 "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed"
                 + "8086072ba1e7cc2358baeca134c825a7");
        checkAbc(MessageDigest.getInstance(AlgID.sha_512),
                 "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                 + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f");
    }

    /**
     * computeCurrent leaves the running state alone and stores a new digestBits array each time
     * (DigestRandomBitsSource keeps the old array as its pool).
     */
    @Test
    public void computeCurrentIsNonDestructive() throws Exception {
        // For each algorithm, md gets "ab" and then "c", and ref gives the expected digests of
        // "ab" and "abc" from scratch.
        AlgorithmIdentifier[] ids = {AlgID.md2, AlgID.md5, AlgID.sha1, AlgID.sha_512};
        for (AlgorithmIdentifier id : ids) {
            MessageDigest md = MessageDigest.getInstance(id);
            MessageDigest ref = MessageDigest.getInstance(id);
            md.update(ABC, 0, 2);
            md.computeCurrent();
            // Keeps the array itself, not a copy, so a later computeCurrent that wrote into it in
            // place would change first and fail the check at 134.
            byte[] first = md.digestBits;
            byte[] ab = ref.computeDigest(new byte[] {'a', 'b'});
            assertArrayEquals(ab, first);
            md.update(ABC[2]);
            md.computeCurrent();
            // A second computeCurrent must store a fresh array; first must still hold the "ab"
            // digest while digestBits holds the "abc" one, which shows the running state went on
            // after the first call.
            assertNotSame(first, md.digestBits);
            assertArrayEquals(ab, first);
            assertArrayEquals(ref.computeDigest(ABC), md.digestBits);
        }
    }

    /** The SHA variant follows the identifier; the old SHA OID counts as SHA-1, others fail. */
    @Test
    public void shaVariantSelection() throws Exception {
        // The plain SHA identifier is reported back as sha_1 and hashes as SHA-1.
        MessageDigest sha = MessageDigest.getInstance(AlgID.sha);
        assertEquals(AlgID.sha_1, sha.getAlgID());
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(sha.computeDigest(ABC)));
        MessageDigest sha384 = MessageDigest.getInstance(AlgID.sha_384);
        assertEquals(AlgID.sha_384, sha384.getAlgID());
        try {
            // setAlgID must throw AlgorithmIdentifierException for a non-SHA identifier; fail is
            // reached only if it does not.
            new SHA().setAlgID(AlgID.md5);
            fail("MD5 identifier accepted by SHA");
        } catch (AlgorithmIdentifierException expected) {
        }
    }
}
