package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class GeneralNames maps ASN.1 type to store a sequence of general names<br>
 * <CODE>
 * --naming formats for PKIX<br><br>
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName<br><br>
 * GeneralName ::= CHOICE {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;otherName                       [0]     OtherName,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;rfc822Name                      [1]     IA5String,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;dNSName                         [2]     IA5String,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;x400Address                     [3]     ORAddress,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;directoryName                   [4]     Name,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;ediPartyName                    [5]     EDIPartyName,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;uniformResourceIdentifier       [6]     IA5String,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;iPAddress                       [7]     OCTET STRING,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;registeredID                    [8]     OBJECT IDENTIFIER }<br>
 * </CODE>
 * @see com.ixvetro.cert.GeneralName
 */
public class GeneralNames implements ASN1Object {

    /**
     * Starts empty and is never assigned null in this class. The null checks below are defensive.
     */
    private Vector /* of GeneralName */ gns = new Vector();
    /**
     * Cached encoding, dropped by every mutator here. Changes made through the vector from
     * getGeneralNames bypass this, and a sequence already cached is reused.
     */
    private ASN1Sequence contents;

    /**
     * Create an empty general name container
     */
    public GeneralNames() {
    }

    /**
     * Create general name container from vector of general names
     * @param names Vector of general names to store
     */
    public GeneralNames(Vector names) {
        // A null vector is ignored. Elements are added without a type check; a non-GeneralName
        // element fails later with ClassCastException in generalNameAt or getRFC822Names.
        addGeneralNames(names);
    }

    /**
     * Create general names container from a single name
     * @param name General name to add to container
     */
    public GeneralNames(GeneralName name) {
        addGeneralName(name);
    }

    /**
     * Create general names container with single name
     * @param name Distinguished name to add as general name
     */
    public GeneralNames(X500Name name) {
        this(name, null);
    }

    /**
     * Create general names container with single name
     * @param name e-Mail name to add as general name
     */
    public GeneralNames(String name) {
        this(null, name);
    }

    /**
     * Create general names container with name(s)
     * @param name Distinguished name to add as general name
     * @param eMail e-Mail name to add as general name
     */
    public GeneralNames(X500Name name, String eMail) {
        // The directory name is added before the e-mail name, which fixes their order in the
        // encoding.
        if (name != null) {
            addGeneralName(name);
        }
        if (eMail != null) {
            addGeneralName(eMail);
        }
    }

    /**
     * Create general names container by reading ASN.1 encoding from
     * given input stream
     * @param i Input stream to read general names from
     * @exception java.io.IOException Encoding or source read problem
     */
    public GeneralNames(InputStream i) throws IOException {
        input(i);
    }
    
    /**
     * Add given distinguished name to general list
     * @param dName Distinguished name to add as general name
     */
    public void addGeneralName(X500Name dName) {
        if (dName != null) {
            addGeneralName(new GeneralName(dName));
        }
    }

    /**
     * Add given e-Mail address to general list
     * @param eMail e-Mail address to add as general name
     */
    public void addGeneralName(String eMail) {
        if (eMail != null) {
            addGeneralName(new
                           GeneralName(GeneralName.Type.RFC822_NAME,
                                       eMail));
        }
    }

    /**
     * Add given general name to name list
     * @param name Name to add
     */
    public void addGeneralName(GeneralName name) {
        if (name != null) {
            gns.addElement(name);
            clearContents();
        }
    }

    /**
     * Add given vector of general names to name list
     * @param names Vector of names to add
     */
    public void addGeneralNames(Vector names) {
        if (names != null) {
            int size = names.size();
            for (int i = 0; i < size; i++) {
                gns.addElement(names.elementAt(i));
            }
            clearContents();
        }
    }

    /**
     * Remove given distinguished name from general list
     * @param dName Distinguished name to remove as general name
     * @return true if removed, false otherwise
     */
    public boolean removeGeneralName(X500Name dName) {
        if (dName != null) {
            // Works because GeneralName.equals compares type and value encoding, so a freshly
            // built name matches a stored one with the same content.
            return removeGeneralName(new GeneralName(dName));
        } else {
            return false;
        }
    }

    /**
     * Remove given e-Mail address from general list
     * @param eMail e-Mail address to remove as general name
     * @return true if removed, false otherwise
     */
    public boolean removeGeneralName(String eMail) {
        if (eMail != null) {
            return removeGeneralName(new
                           GeneralName(GeneralName.Type.RFC822_NAME,
                                       eMail));
        } else {
            return false;
        }
    }

    /**
     * Remove given general name from list
     * @param name Name to remove from list
     * @return true if found and removed, false otherwise
     */
    public boolean removeGeneralName(GeneralName name) {
        boolean removed = false;
        if (name != null) {
            // Vector.removeElement drops only the first match. The cache is cleared even when
            // nothing matched.
            removed = gns.removeElement(name);
            clearContents();
        }
        return removed;
    }

    /**
     * Remove given general name from list
     * @param index Index of name to remove from list
     * @return the GeneralName at the specified index
     * @exception ArrayIndexOutOfBoundsException if index
     * is negative or not less than the current size of this
     * <code>GeneralNames</code> object
     */
    public GeneralName removeGeneralName(int index) {
        // The element is fetched first so it can be returned. A bad index throws here, before
        // anything changes.
        GeneralName gName = (GeneralName)gns.elementAt(index);
        gns.removeElementAt(index);
        clearContents();
        return gName;
    }

    /**
     * Remove given vector of names from list
     * @param names Vector of names to remove
     * @return boolean value indicating whether any element was removed from
     * list.
     */
    public boolean removeGeneralNames(Vector names) {
        boolean removed = false;
        if (names != null && names.size() != 0) {
            boolean recent = false;
            int size = names.size();
            for (int i = 0; i < size; i++) {
                // Each entry removes at most one occurrence; duplicates in gns need repeated
                // entries.
                recent = gns.removeElement(names.elementAt(i));
                // Once any removal succeeds, removed stays true; the cache is cleared only in that
                // case.
                if (!removed) removed = recent;
            }
        }
        if (removed) clearContents();
        return removed;
    }

    /**
     * Get the <code>GeneralName</code> at the specified index
     *
     * @param i the index
     * @return the GeneralName at the specified index
     * @exception ArrayIndexOutOfBoundsException if index
     * is negative or not less than the current size of this
     * <code>GeneralNames</code> object
     */
    public GeneralName generalNameAt(int i) {
        return (GeneralName)gns.elementAt(i);
    }

    /**
     * Get the total number of names in container
     * @return Total number of names in container
     */
    public int size() {
        return gns.size();
    }

    /**
     * Check for given name in container
     * @param name Name to check for in container
     * @return true if name is in list
     */
    public boolean containsGeneralName(GeneralName name) {
        if (name == null || gns == null || gns.size() < 1) {
            return false;
        } else {
            // Matching uses GeneralName.equals: same type and same value encoding.
            return gns.contains(name);
        }
    }

    /**
     * Provide string representation of container
     * @return Formatted string containing container contents
     */
    public String toString() {
        if (gns == null || gns.size() < 1) {
            return "General Names: 0 Elements\n";
        } else {
            StringBuffer buff = new
                StringBuffer("GeneralNames: " + gns.size() + " Elements\n");
            int size = gns.size();
            for (int i = 0; i < size; i++) {
                buff.append(i + ". " +
                            gns.elementAt(i) + "\n");
            }
            return buff.toString();
        }
    }

    /**
     * Provide the vector of general names in container
     * @return vector of general names in the container
     */
    public Vector getGeneralNames() {
        // Returns the live vector, not a copy. Edits through it skip clearContents, so a cached
        // encoding can go stale.
        return gns;
    }

    /**
     * Provide enumeration of general names
     * @return enumeration
     */
    public Enumeration generalNames() {
        if (gns == null) {
            return new Vector().elements();
        } else {
            return gns.elements();
        }
    }

    /**
     * Provide container for RFC822 (e-Mail) addresses
     * @return Container of e-Mail names or null if no names present
     */
    public Vector getRFC822Names() {
        // Returns null rather than an empty vector when there are no e-mail names, so callers must
        // check for null.
        if (gns == null || gns.size() < 1) {
            return null;
        } else {
            Vector rfc822Names = null;
            int size = gns.size();
            for (int i = 0; i < size; i++) {
                GeneralName name = (GeneralName)gns.elementAt(i);
                // Type has no equals override, so this is an identity test against the shared
                // constant.
                if (name.getType().equals(GeneralName.Type.RFC822_NAME)) {
                    if (rfc822Names == null) {
                        rfc822Names = new Vector();
                    }
                    // The cast holds because initialize accepts only an ASN1String for
                    // RFC822_NAME.
                    rfc822Names.addElement(((ASN1String)
                                            name.getValue()).getValue());
                }
            }
            return rfc822Names;
        }
    }

    /**
     * Set contents of this GeneralNames from input stream
     * @param i Input stream to read from
     * @exception java.io.IOException Encoding / stream read problem
     */
    public void input(InputStream i) throws IOException {
        // The cache is cleared first so output reflects the names read.
        clearContents();
        ASN1SequenceInputStream s = new ASN1SequenceInputStream(i);
        if (s.hasMoreData()) {
            gns = new Vector();
            while (s.hasMoreData()) {
                gns.addElement(new GeneralName(s));
            }
        } else {
            gns = new Vector();
        }
        // terminate runs after the loop has used up the sequence, closing it on the underlying
        // stream.
        s.terminate();
        // GeneralNames must hold at least one name (SIZE 1..MAX), so an empty result is rejected.
        if (gns == null || gns.size() < 1) {
            throw new IOException("General Names can not be Empty");
        }
    }

    /**
     * Write out all contained general names to output stream in
     * ASN.1 encoded form
     * @param o Output stream to receive encoded names
     * @exception java.io.IOException Stream write/Encoding problem or content is bad
     */
    public void output(OutputStream o) throws IOException {
        // output refuses an empty list, while length does not check.
        if (gns == null || gns.size() < 1) {
            throw new IOException("General Names is Empty");
        } else {
            toASN1Sequence().output(o);
        }
    }
    
    /**
     * Get length of this GeneralNames as will be encoded
     * @return Length in bytes of encoded names
     */
    public int length() {
        return toASN1Sequence().length();
    }

    private ASN1Sequence toASN1Sequence() {
        if (contents == null) {
            // The sequence is built over gns itself and cached until the next mutator call.
            contents = new ASN1Sequence(gns);
        }
        return contents;
    }

    private void clearContents() {
        contents = null;
    }
}
