package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * ASN1 constructed value of arbitrary tag and tag class, holding its elements in order.
 */
public class ASN1GenericConstructed implements ASN1TaggedObject {

    private ASN1Header header;
    private Vector elements;

    /**
     * Explicitly tags obj with context-specific [tag]: the body is obj's whole encoding.
     */
    public ASN1GenericConstructed(ASN1Object obj, int tag) {
        // The body is obj's full encoding including its header, so a 3-byte BOOLEAN tagged [0]
        // gets a body length of 3.
        elements = new Vector();
        elements.addElement(obj);
        // 128 is the context-specific class; the element list must be filled before initialize
        // sums it.
        initialize(tag, 128);
    }

    /**
     * Context-specific constructed [tag] whose body is the elements' encodings concatenated in
     * order, as an implicitly tagged SEQUENCE OF or SET OF. The vector is kept without a copy.
     */
    public ASN1GenericConstructed(Vector elements, int tag) {
        // The header length is fixed from the elements present now, so the vector must not change
        // afterwards or output no longer matches it.
        this.elements = elements;
        initialize(tag, 128);
    }

    /**
     * Reads any constructed element, definite or indefinite length.
     */
    public ASN1GenericConstructed(InputStream in) throws IOException {
        input(in);
    }

    /**
     * The body length is summed once here, from the elements present now.
     */
    private void initialize(int tag, int tagClass) {
        int len = 0;
        for (int i = 0, n = elements.size(); i < n; i++)
            len += ((ASN1Object) elements.elementAt(i)).length();
        // Encoding method 1 is the constructed form, so an indefinite-length input is kept with a
        // definite length.
        header = new ASN1Header(tag, tagClass, 1, len);
    }

    /**
     * Header: tag, tag class, constructed, total length of the elements.
     */
    public ASN1Header getHeader() {
        return header;
    }

    /**
     * Tag number of this element.
     */
    public int getTag() {
        return header.getTag();
    }

    /**
     * The inner objects in order.
     */
    public Vector elements() {
        return elements;
    }

    /**
     * Number of inner objects.
     */
    public int size() {
        return elements.size();
    }

    /**
     * Inner object at index.
     */
    public ASN1Object elementAt(int index) {
        return (ASN1Object) elements.elementAt(index);
    }

    /**
     * Reads the elements of a constructed element; it is kept with a definite length.
     */
    public void input(InputStream in) throws IOException {
        ASN1Header h = new ASN1Header(in);
        // The form is checked here because the constructor that takes a ready header does not
        // check it.
        if (h.getEncodingMethod() == ASN1.PRIMITIVE)
            throw new ASN1FormatException("Got a primitive encoding instead of a constructed one.");
        ASN1ConstructedInputStream cis = new ASN1ConstructedInputStream(in, h);
        elements = new Vector();
        while (cis.hasMoreData())
            elements.addElement(ASN1Utils.inputASN1Object(cis));
        // Consumes the end-of-contents marker of an indefinite length, or fails if a definite
        // length has bytes left.
        cis.terminate();
        // The tag class read from the input is kept, so universal and application tags survive;
        // only the length form can change.
        initialize(h.getTag(), h.getTagClass());
    }

    /**
     * Writes the header, then each element.
     */
    public void output(OutputStream out) throws IOException {
        header.output(out);
        for (int i = 0, n = elements.size(); i < n; i++)
            ((ASN1Object) elements.elementAt(i)).output(out);
    }

    /**
     * Length of the whole encoding.
     */
    public int length() {
        return header.totalLength();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        // Context-specific is the default class and is not named, as in [0] {...}; other classes
        // print their name first.
        if (header.getTagClass() != 128)
            sb.append(header.tagClassToString(header.getTagClass())).append(' ');
        sb.append(header.getTag()).append("] {");
        for (int i = 0, n = elements.size(); i < n; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(elements.elementAt(i));
        }
        sb.append("}");
        return sb.toString();
    }
}
