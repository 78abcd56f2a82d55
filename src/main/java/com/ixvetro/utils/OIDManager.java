/*
 * Keeps a registry that maps ASN.1 object identifiers to tables of role names, such as cipher or
 * privateKey, each naming an implementation class. It also keeps a two-way map between attribute
 * short names and their OIDs. A manager with no parent fills in built-in algorithm and X.509
 * extension defaults lazily, through mapTable, the first time an OID or key is looked up. A
 * manager built with a parent sends any lookup it cannot answer to that parent. A table entry is
 * either a Class or a class-name String, and the getters convert to whichever form they return. A
 * shared default instance is built lazily under a lock, and load reads a text format of OID
 * headers, each followed by a block of properties.
 */
package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.extension.AuthorityInfoAccessExtension;
import com.ixvetro.cert.extension.AuthorityKeyIDExtension;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.CRLCertificateIssuerExtension;
import com.ixvetro.cert.extension.CRLDistPointExtension;
import com.ixvetro.cert.extension.CRLHoldInstructionExtension;
import com.ixvetro.cert.extension.CRLInvalidityDateExtension;
import com.ixvetro.cert.extension.CRLNumberExtension;
import com.ixvetro.cert.extension.CRLReasonExtension;
import com.ixvetro.cert.extension.CertificatePoliciesExtension;
import com.ixvetro.cert.extension.DeltaCRLIndicatorExtension;
import com.ixvetro.cert.extension.ExtKeyUsageExtension;
import com.ixvetro.cert.extension.IssuerAltNameExtension;
import com.ixvetro.cert.extension.IssuingDistPointExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.NameConstraintsExtension;
import com.ixvetro.cert.extension.NetscapeCertTypeExtension;
import com.ixvetro.cert.extension.PolicyConstraintsExtension;
import com.ixvetro.cert.extension.SubjectAltNameExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.crypto.AES;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.Arcfour;
import com.ixvetro.crypto.Blowfish;
import com.ixvetro.crypto.DES;
import com.ixvetro.crypto.DES_EDE;
import com.ixvetro.crypto.DHKeyAgreement;
import com.ixvetro.crypto.DHKeyPairGenerator;
import com.ixvetro.crypto.DHPrivateKey;
import com.ixvetro.crypto.DHPublicKey;
import com.ixvetro.crypto.DSA;
import com.ixvetro.crypto.DSAKeyPairGenerator;
import com.ixvetro.crypto.DSAPrivateKey;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.DiffieHellman;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.MD2;
import com.ixvetro.crypto.MD5;
import com.ixvetro.crypto.PasswordBasedMAC;
import com.ixvetro.crypto.RC2;
import com.ixvetro.crypto.RSAKeyPairGenerator;
import com.ixvetro.crypto.RSAMDSignature;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RSApkcs1;
import com.ixvetro.crypto.SHA;
import com.ixvetro.crypto.SymmetricKeyGenerator;
import com.ixvetro.crypto.cryptoki.CkiPrivateKey;
import com.ixvetro.crypto.cryptoki.CkiPublicKey;
import com.ixvetro.crypto.cryptoki.CkiRSApkcs1;
import com.ixvetro.crypto.cryptoki.CkiSignature;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
* This class provides a map between object identifiers and algorithm classes.
* The basic form of such a map is a properties set. (The order of the fields
* does not matter.)
* <p>
* For example:
* <blockquote><pre>
*      Properties p = new Properties();
*      p.put("cipher","com.ixvetro.crypto.RSApkcs1");
*      p.put("privateKey", "com.ixvetro.crypto.RSAPrivateKey"); 
*      p.put("publicKey", "com.ixvetro.crypto.RSAPublicKey"); 
*      OIDManager m = new OIDManager();
*      m.setProperties(new ASN1ObjectID("1.2.840.113549.1.1.1"), p);
* </pre></blockquote>
* <p>This maps the OID for rsaEncryption to RSApkcs1
* <p>The object identifiers used by implementations are accessed as the keys:
* <dl>
* <dt>cipher </dt><dd>a method class providing the encryption/decryption
*             methods. </dd>
* <dt>signature </dt><dd> a method class providing the sign/verify
*             methods.</dd>
* <dt>privateKey </dt><dd> a private key class using this algorithm</dd>
* <dt>publicKey </dt><dd> a public key class using this algorithm</dd>
* <dt>messageDigest </dt><dd> a message digest algorithm class implementation </dd>
* <dt>keyPairGenerator</dt><dd> a key pair generator class for this algorithm</dd>
* <dt>keyAgreement</dt><dd> a key agreement class for this algorithm</dd>
* </dl>
*
*/
public class OIDManager
{
   /**
    * Shared instance returned by getOIDManager. It stays null until the first call, and goes back
    * to null whenever setOIDManager(null) is called.
    */
   private static OIDManager defaultOIDManager = null;

   /**
    * Maps an OID to its own Hashtable from role name to a Class or a class-name String. On a root
    * manager, an entry here also marks that OID as already seen by mapTable.
    */
   private Hashtable oidmap = new Hashtable();

   /**
    * Maps an upper-cased attribute name to its OID, so lookups by name ignore case.
    */
   private Hashtable attTypemap = new Hashtable();

   /**
    * Reverse map from an OID to the attribute name, kept exactly as it was registered.
    */
   private Hashtable attNamemap = new Hashtable();

   /**
    * Null marks a root manager. Only a root fills in defaults, and only a child falls back on this
    * manager for missing entries.
    */
   protected OIDManager parent = null;

   /**
    * Passing null makes the next getOIDManager call build a fresh default again.
    */
   public static void setOIDManager(OIDManager m)
   {
      synchronized (lockDefault)
      {
         defaultOIDManager = m;
      }
   }

   public static OIDManager getOIDManager()
   {
      // Holding the lock for both the check and the build means that concurrent first callers all
      // get one instance.
      synchronized (lockDefault)
      {
         if (defaultOIDManager == null)
            defaultOIDManager = getDefaultOIDManager();
         return defaultOIDManager;
      }
   }

   /**
    * The default gets only the attribute short names up front. Algorithm and extension tables are
    * filled in later, when they are first looked up.
    */
   private static OIDManager getDefaultOIDManager()
   {
      OIDManager m = new OIDManager();
      m.mapDefaults();
      return m;
   }

   /**
    * Root manager with empty maps. Unlike the shared default, it has no attribute names
    * registered.
    */
   public OIDManager()
   {}
   
   /**
    * The child starts with no entries and answers from the parent until local entries are added.
    * mapDefaults is not run, so attribute names come through the parent.
    */
   public OIDManager(OIDManager m)
   {
      parent = m;
   }

   /**
    * Map an object identifier to a map of property-class pairs.
    * The property keys are:
    *
    * <dl>
    * <dt>cipher </dt><dd>a method class providing the encryption/decryption
    *             methods. </dd>
    * <dt>signature </dt><dd> a method class providing the sign/verify
    *             methods.</dd>
    * <dt>privateKey </dt><dd> a private key class using this algorithm</dd>
    * <dt>publicKey </dt><dd> a public key class using this algorithm</dd>
    * <dt>messageDigest </dt><dd> a message digest algorithm class implementation </dd>
    * <dt>keyPairGenerator</dt><dd> a key pair generator class for this algorithm</dd>
    * <dt>keyAgreement</dt><dd> a key agreement class for this algorithm</dd>
    * </dl>
    *
    * @param id the algorithm object identifier.
    * @param map the mapping to the class.
    */
   public Hashtable setMappings(ASN1ObjectID id, Hashtable map)
   {
      // Stores the given table object under the OID and returns the previous table, or null if
      // there was none. Replacing a table drops all of its earlier entries. On a root, any missing
      // defaults come back on the next getProperty or getMapping, because mapTable only adds keys
      // that are absent.
      return (Hashtable)oidmap.put(id, map);
   }

   /**
    * On a root manager this never returns null. An unseen OID gets a new table, filled with
    * whatever mapTable knows, and that table is cached even if it stays empty. On a child without
    * a local table, the parent's table is returned and not cached; setProperty and setMapping
    * then make a local table instead of writing into it.
    */
   public Hashtable getMappings(ASN1ObjectID id)
   {
      Hashtable t = (Hashtable)oidmap.get(id);
      if (t == null && parent != null)
         t = parent.getMappings(id);
      else if (t == null && parent == null)
      {
         t = new Hashtable();
         oidmap.put(id, t);
         mapTable(id,t);
         t = (Hashtable)oidmap.get(id);
      }
      return t;
   }

   /**
    * Map an object identifier to a set of mappings of properties to classes.
    *
    * @param id the algorithm object identifier.
    * @param p the properties mapping keys to class names.
    * @throws RuntimeException if the class name could not be found.
    */
   public Properties setProperties(ASN1ObjectID id, Properties p)
   {
      // Every class name is resolved before anything is stored. One unknown name therefore throws
      // and leaves the existing mapping for the OID unchanged.
      Hashtable toPut = new Hashtable();
      try
      {
         Enumeration keys = p.keys();
         for (;keys.hasMoreElements();)
         {
            String key = (String)keys.nextElement();
            Class clazz = Class.forName((String)p.get(key));
            toPut.put(key,clazz);
         }
      }
      catch (ClassNotFoundException e)
      {
         throw new RuntimeException(e.toString());
      }
      // The new table holds only the keys in p. For example, loading {cipher=X} for rsaEncryption
      // drops privateKey until a root getProperty call runs mapTable again.
      Hashtable old = setMappings(id,toPut);
      // When there was no earlier table, this returns an empty Properties rather than null.
      Properties ret = new Properties();
      if (old == null)
         return ret;
      Enumeration keys = old.keys();
      for (;keys.hasMoreElements();)
      {
         String key = (String)keys.nextElement();
         Object value = old.get(key);
         // A value is a String when it came from setProperty, and a Class otherwise.
         String clazz = value instanceof String ? (String)value : ((Class)value).getName();
         ret.put(key, clazz);
      }
      return ret;
   }

   public Properties getProperties(ASN1ObjectID id)
   {
      // The result lists a single table only. A child with a local table shows only its local
      // keys, while a child without one shows the parent's table. On a root, an unseen OID gets
      // its defaults first.
      Hashtable t = getMappings(id);
      Properties ret = new Properties();
      Enumeration keys = t.keys();
      for (;keys.hasMoreElements();)
      {
         String key = (String)keys.nextElement();
         Object value = t.get(key);
         String clazz = value instanceof String ? (String)value : ((Class)value).getName();
         ret.put(key, clazz);
      }
      return ret;
   }

   /**
    * Map an object identifier and a property to a class name.
    *
    * @param id the algorithm object identifier.
    * @param property the property key.
    * @param classname the class name.
    */
   public String setProperty(ASN1ObjectID id, String property, String classname)
   {
      // The reverse attribute maps are updated as well, so getAttributeType can later find this
      // OID by that name.
      if (property.equals("attributeTypeName"))
      {
         setAttributeTypeName(classname, id);
         // This reads oidmap directly, not through getMappings. No defaults are filled in, and a
         // child never writes into its parent's table.
         Hashtable p = (Hashtable)oidmap.get(id);
         if (p == null)
         {
            p = new Hashtable();
            oidmap.put(id, p);
         }
         return (String)p.put(property,classname);
      }
      // A root goes through getMappings, so defaults are in place before the put, and the returned
      // old value can be a default. A child uses only its local table, so the parent's table is
      // never changed through the child.
      Hashtable p = parent == null ? getMappings(id) : (Hashtable)oidmap.get(id);
      if (p == null)
      {
         p = new Hashtable();
         setMappings(id, p);
      }

      // The name is stored as a String and is resolved only when getMapping asks for it. Example:
      // on a root, setting cipher for rsaEncryption returns "com.ixvetro.crypto.RSApkcs1", the
      // default that was just filled in.
      Object ret = p.put(property,classname);
      if (ret == null)
         return null;
      if (ret instanceof String)
         return (String)ret;
      return ((Class)ret).getName();
   }

   /**
    * Map an object identifier and a property to a class.
    *
    * @param id the algorithm object identifier.
    * @param property the property key.
    * @param c the class.
    */
   public Class setMapping(ASN1ObjectID id, String property, Class c)
   {
      // The same table choice as setProperty: a root fills defaults first, and a child writes only
      // locally.
      Hashtable p = parent == null ? getMappings(id) : (Hashtable)oidmap.get(id);
      if (p == null)
      {
         p = new Hashtable();
         setMappings(id, p);
      }
      // The new Class is stored before the old value is converted. If an old String cannot be
      // resolved, a RuntimeException is thrown, but the new mapping stays in place.
      Object co = p.put(property,c);
      if (co == null)
         return null;
      if (co instanceof String)
      {
         try
         {
            return Class.forName((String)co);
         }
         catch (java.lang.ClassNotFoundException e)
         {
            throw new RuntimeException(e.toString());
         }
      }
      return (Class)co;
   }

   /**
    * Get the classname for a property and an object identifier.
    *
    * @param id the algorithm object identifier.
    * @param property the property key.
    * @return the name of the class.
    */
   public String getProperty(ASN1ObjectID id, String property)
   {
      // This reads only this manager's local table. There is no parent fallback and no default
      // fill, so a child does not see names set on its parent.
      if (property.equals("attributeTypeName"))
      {
         Hashtable p = (Hashtable)oidmap.get(id);
         if (p == null)
            return null;
         return (String)p.get(property);
      }
      // This never returns null on a root. On a child without a local table, this is the parent's
      // table.
      Hashtable p = getMappings(id);
  
      if (p == null)
         return null;

      Object o = p.get(property);
      // Fallback happens key by key, so a child's local entry overrides the parent's while its
      // other keys still come from the parent.
      if (o == null && parent != null)
         return parent.getProperty(id,property);
      else if (o == null && parent == null)
      {
         // This runs mapTable again so that tables installed by setProperties or setMappings still
         // get defaults for missing keys. Example: after setProperties(rsaEncryption, {cipher=X}),
         // asking for privateKey adds RSAPrivateKey and returns its name, and X stays unchanged.
         mapTable(id,p);
         o = p.get(property);
      }
      if (o == null)
         return null;
      if (o instanceof String)
         return (String)o;
      return ((Class)o).getName();
   }

   /**
    * Get the class for a property and an object identifier.
    *
    * @param id the algorithm object identifier.
    * @param property the property key.
    * @return the class.
    */
   public Class getMapping(ASN1ObjectID id, String property)
   {
      // The lookup order matches getProperty: local table, then parent, then defaults on a root.
      Hashtable p = getMappings(id);
      if (p == null)
         return null;

      Object o = p.get(property);
      if (o == null && parent != null)
         return parent.getMapping(id,property);
      else if (o == null && parent == null)
      {
         mapTable(id,p);
         o = p.get(property);
      }
      if (o == null)
         return null;
      // A String entry is resolved on every call and the result is not written back, so the table
      // keeps holding the name. A name that cannot be resolved throws a RuntimeException.
      if (o instanceof String)
      {
         try
         {
            return Class.forName((String)o);
         }
         catch (java.lang.ClassNotFoundException e)
         {
            throw new RuntimeException(e.toString());
         }
      }
      return (Class)o;  
   }

   public ASN1ObjectID setAttributeTypeName(String name, ASN1ObjectID oid)
   {
      // Example: registering "Email" lets getAttributeType("email") or ("EMAIL") find the OID, and
      // getAttributeName returns "Email". The return value is the OID that this name pointed to
      // before, or null.
      attNamemap.put(oid, name);
      // converts to uppercase for lookup.
      return (ASN1ObjectID)attTypemap.put(name.toUpperCase(), oid);
   }

   public ASN1ObjectID getAttributeType(String name)
   {
      // converts to uppercase for lookup.
      ASN1ObjectID s = (ASN1ObjectID)attTypemap.get(name.toUpperCase());
      // The parent's own lookup also upper-cases the name, so passing it already upper-cased gives
      // the same key.
      if (s == null && parent != null)
         s = parent.getAttributeType(name.toUpperCase());
      return s;
   }

   public String getAttributeName(ASN1ObjectID oid)
   {
      String s = (String)attNamemap.get(oid);
      // Falls back up the parent chain until a name is found or a root has none.
      if (s == null && parent != null)
         s = parent.getAttributeName(oid);
      return s;
   }

   /**
    * Loads parameters from an input stream into a property/class set.
    * Each section starts with a line holding an object identifier,
    * optionally prefixed by '&amp;', followed by properties that run up
    * to the next '&amp;'. Lines starting with '#' or '!' are comments.
    *
    * @param ins the input stream.
    */
   public void load(InputStream ins) throws IOException
   {
      // Each pass consumes either one comment line or one header line together with the property
      // block that follows it.
      for (;;)
      {
         int ch = ins.read();

         // (char)-1 is not whitespace, so the end of the stream leaves this loop and is caught by
         // the check below.
         while (Character.isWhitespace((char)ch))
            ch = ins.read();

         if (ch == -1)
            return;

         // A '#' or '!' is a comment only as the first non-blank character of a header position.
         // The rest of that line is discarded.
         if (ch == '#' || ch == '!')
         {
            do
            {
               ch = ins.read();
            } while (ch != -1 && ch != '\r' && ch != '\n');
            continue;
         }
         
         // The header is the rest of the line, including the character that was already read.
         StringBuffer key = new StringBuffer();
         do
         {
            key.append((char)ch);
            ch = ins.read();
         } while (ch != -1 && ch != '\r' && ch != '\n');

         String k = key.toString();
         if (k.length()>0)
         {
            // Only the first section may still carry its '&'. For later sections, the filter
            // stream has already consumed the '&' that ended the previous block, so this loop
            // starts directly on the OID text.
            if (k.charAt(0) == '&')
               k = k.substring(1);
            try
            {
               ASN1ObjectID id = new ASN1ObjectID(rTrim(lTrim(k)));
               Properties props = new Properties();
               // Properties.load may read in large chunks, but the filter reports end of stream at
               // the next '&'. The following header therefore stays in ins for this loop. Each
               // section gets a new filter with reset state.
               props.load(new OIDManagerInputStream(ins));
               // This replaces the whole table for the OID. An unknown class name raises a
               // RuntimeException rather than an IOException, and sections loaded earlier stay in
               // place.
               setProperties(id, props);
            }
            catch (InvalidFormatException e)
            {
               // A header that does not parse as an OID stops loading with an IOException, and
               // sections before it remain stored.
               throw new IOException(e.toString());
            }
         }
      }
   }

   /**
    * Example: "  1.2.3" becomes "1.2.3". A string that is all whitespace becomes "".
    */
   private static String lTrim(String s)
   {
      int i = 0;
      for (;i < s.length(); i++)
      {
         if (!Character.isWhitespace(s.charAt(i)))
            break;
      }
      if (i < s.length())
         return s.substring(i);
      else
         return "";
   }

   /**
    * Example: "1.2.3\t " becomes "1.2.3". A string that is all whitespace becomes "".
    */
   private static String rTrim(String s)
   {
      int i = s.length();
      for (;i > 0; i--)
      {
         if (!Character.isWhitespace(s.charAt(i-1)))
            break;
      }
      if (i > 0)
         return s.substring(0,i);
      else
         return "";
   }

   /**
    * Identifiers under the ASN1Utils.ixvetroID arc with the suffixes 2,1 and 2,2. mapTable maps both
    * to the Cki key, signature and cipher classes.
    */
   public final static AlgorithmIdentifier cryptokiPrivateKey =
            new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.ixvetroID,2,1));

   public final static AlgorithmIdentifier cryptokiPublicKey =
            new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.ixvetroID,2,2));
 

   /**
    * Guards only the reads and writes of defaultOIDManager. The instance maps themselves are
    * Hashtables, which synchronize each call on their own.
    */
   private static final Object lockDefault = new Object();

   /**
    * These are the short names that getAttributeType and getAttributeName resolve for the shared
    * default manager.
    */
   private void mapDefaults()
   {
      setAttributeTypeName("CN", PKIX.id_at_commonName);
      setAttributeTypeName("L", PKIX.id_at_localityName);
      setAttributeTypeName("ST", PKIX.id_at_stateOrProvinceName);
      setAttributeTypeName("O", PKIX.id_at_organizationName);
      setAttributeTypeName("OU", PKIX.id_at_organizationalUnitName);
      setAttributeTypeName("C", PKIX.id_at_countryName);
      setAttributeTypeName("Email", PKIX.emailAddress);
      setAttributeTypeName("DC", PKIX.id_domainComponent);
   }

   /**
    * Picks one filler by OID equality, and the first matching branch wins. For an OID that is not
    * listed, the table is left unchanged, and getMappings still caches it, even if empty.
    */
   private void mapTable(ASN1ObjectID oid, Hashtable p)
   {
      if (oid.equals(AlgID.rsaEncryption.getOID()) ||
          oid.equals(AlgID.rsaWithOAEPEncoding.getOID()))
         mapRSACipher(p);
      else if (oid.equals(AlgID.md2WithRSAEncryption.getOID()) ||
               oid.equals(AlgID.md5WithRSAEncryption.getOID()) ||
               oid.equals(AlgID.sha_1WithRSAEncryption.getOID()))
         mapRSASignature(p);
      else if (oid.equals(AlgID.dsa.getOID()) ||
               oid.equals(AlgID.dsaOld.getOID()))
         mapDSACipher(p);
      else if (oid.equals(AlgID.dsaWithSHA1.getOID()) ||
               oid.equals(AlgID.dsaWithSHA.getOID()) ||
               oid.equals(AlgID.dsaWithSHA1Old.getOID()))
         mapDSASignature(p);
      else if (oid.equals(AlgID.dh.getOID()))
         mapDHKeyAgreement(p);
      else if (oid.equals(AlgID.dhKeyAgreement.getOID()))
         mapDiffieHellman(p);
      else if (oid.equals(AlgID.blowfishECB.getOID()) ||
               oid.equals(AlgID.blowfishCBC.getOID()))
         mapBlowfish(p);
      else if (oid.equals(AlgID.RC2_CBC.getOID()))
         mapRC2(p);
      else if (oid.equals(AlgID.RC4.getOID()))
         mapRC4(p);
      else if (oid.equals(AlgID.DES_EDE3_CBC.getOID()) ||
               oid.equals(AlgID.DES_EDE3_ECB.getOID()))
         map3DES(p);
      else if (oid.equals(AlgID.desCBC.getOID()) ||
               oid.equals(AlgID.desECB.getOID()))
         mapDES(p);
      else if (oid.equals(AlgID.aes128_ECB.getOID()) ||
               oid.equals(AlgID.aes128_CBC.getOID()) ||
               oid.equals(AlgID.aes192_ECB.getOID()) ||
               oid.equals(AlgID.aes192_CBC.getOID()) ||
               oid.equals(AlgID.aes256_ECB.getOID()) ||
               oid.equals(AlgID.aes256_CBC.getOID()))
         mapAES(p);
      else if (oid.equals(AlgID.md2.getOID()))
         mapMD2(p);
      else if (oid.equals(AlgID.md5.getOID()))
         mapMD5(p);
      else if (oid.equals(AlgID.sha_1.getOID()) ||
               oid.equals(AlgID.sha1.getOID()) ||
               oid.equals(AlgID.sha.getOID()) ||
               oid.equals(AlgID.sha_256.getOID()) ||
               oid.equals(AlgID.sha_384.getOID()) ||
               oid.equals(AlgID.sha_512.getOID()))
         mapSHA(p);
      else if (oid.equals(AlgID.hmacMD5.getOID()) ||
               oid.equals(AlgID.hmacSHA.getOID()))
         mapHMAC(p);
      else if (oid.equals(AlgID.PasswordBasedMac.getOID()))
         mapPasswordBasedMAC(p);
      else if (oid.equals(cryptokiPrivateKey.getOID()) ||
               oid.equals(cryptokiPublicKey.getOID()))
         mapCryptoki(p);
      else if (oid.equals(PKIX.id_ce_subjectKeyIdentifier))
         mapX509SubjectKeyIDExtension(p);
      else if (oid.equals(PKIX.id_ce_keyUsage))
         mapX509KeyUsageExtension(p);
      else if (oid.equals(PKIX.id_ce_subjectAltName))
         mapX509SubjectAltNameExtension(p);
      else if (oid.equals(PKIX.id_ce_issuerAltName))
         mapX509IssuerAltNameExtension(p);
      else if (oid.equals(PKIX.id_ce_basicConstraints))
         mapX509BasicConstraintsExtension(p);
      else if (oid.equals(PKIX.id_ce_cRLNumber))
         mapX509CRLNumberExtension(p);
      else if (oid.equals(PKIX.id_ce_cRLReason))
         mapX509CRLReasonExtension(p);
      else if (oid.equals(PKIX.id_ce_holdInstructionCode))
         mapX509CRLHoldInstructionExtension(p);
      else if (oid.equals(PKIX.id_ce_invalidityDate))
         mapX509CRLInvalidityDateExtension(p);
      else if (oid.equals(PKIX.id_ce_deltaCRLIndicator))
         mapX509DeltaCRLIndicatorExtension(p);
      else if (oid.equals(PKIX.id_ce_issuingDistributionPoint))
         mapX509IssuingDistPointExtension(p);
      else if (oid.equals(PKIX.id_ce_certificateIssuer))
         mapX509CRLCertificateIssuerExtension(p);
      else if (oid.equals(PKIX.id_ce_nameConstraints))
         mapX509NameConstraintsExtension(p);
      else if (oid.equals(PKIX.id_ce_certificatePolicies))
         mapX509CertificatePoliciesExtension(p);
      else if (oid.equals(PKIX.id_ce_authorityKeyIdentifier))
         mapX509AuthorityKeyIDExtension(p);
      else if (oid.equals(PKIX.id_ce_policyConstraints))
         mapX509PolicyConstraintsExtension(p);
      else if (oid.equals(PKIX.id_ce_extKeyUsage))
         mapX509ExtKeyUsageExtension(p);
      else if (oid.equals(PKIX.id_ce_cRLDistributionPoints))
         mapX509CRLDistPointExtension(p);
      else if (oid.equals(PKIX.id_pe_authorityInfoAccess))
         mapX509AuthorityInfoAccessExtension(p);
      else if (oid.equals(PKIX.id_netscape_ce_type))
         mapX509NetscapeCertTypeExtension(p);
   }

   /**
    * Each filler adds only the keys that are absent, so entries set by callers win and repeated
    * calls change nothing. Each put sits in its own try, so a Throwable while adding one entry
    * leaves only that key out.
    */
   private void mapRSACipher(Hashtable p)
   {
      try
      {
         if (!p.containsKey("privateKey"))
            p.put("privateKey", RSAPrivateKey.class);
      }
      catch (Throwable t)
      { }
      try
      {
         if (!p.containsKey("publicKey"))
            p.put("publicKey", RSAPublicKey.class);
      }
      catch (Throwable t)
      { }
      // cipher and useCipher share one try, so a failure on the first put also skips the second.
      try
      {
         if (!p.containsKey("cipher"))
         {
            p.put("cipher", RSApkcs1.class);
         }
         if (!p.containsKey("useCipher"))
         {
            p.put("useCipher", RSApkcs1.class);
         }
      }
      catch (Throwable t)
      {
      }
      try
      {
         if (!p.containsKey("useSignature"))
         {
            p.put("useSignature", RSAMDSignature.class);
         }
      }
      catch (Throwable t)
      {
      }
      try
      {
         if (!p.containsKey("keyPairGenerator"))
         {
            p.put("keyPairGenerator", RSAKeyPairGenerator.class);
         }
      }
      catch (Throwable t)
      {
      }
   }

   /**
    * The three RSA-with-digest OIDs all map to the same signature class.
    */
   private void mapRSASignature(Hashtable p)
   {
      try
      {
         if (!p.containsKey("signature"))
         {
            p.put("signature", RSAMDSignature.class);
         }
      }
      catch (Throwable t)
      { }
   }

   /**
    * DSA key OIDs get key, signing and key-pair-generator entries, but no cipher entry.
    */
   private void mapDSACipher(Hashtable p)
   {
      try
      {
         if (!p.containsKey("privateKey"))
            p.put("privateKey", DSAPrivateKey.class);
      }
      catch (Throwable t)
      { }
      try
      {
         if (!p.containsKey("publicKey"))
            p.put("publicKey", DSAPublicKey.class);
      }
      catch (Throwable t)
      { }
      try
      {
         if (!p.containsKey("useSignature"))
         {
            p.put("useSignature", DSA.class);
         }
      }
      catch (Throwable t)
      {
      }
      try
      {
         if (!p.containsKey("keyPairGenerator"))
         {
            p.put("keyPairGenerator", DSAKeyPairGenerator.class);
         }
      }
      catch (Throwable t)
      {
      }
   }

   private void mapDSASignature(Hashtable p)
   {
      try
      {
         if (!p.containsKey("signature"))
         {
            p.put("signature", DSA.class);
         }
      }
      catch (Throwable t)
      { }
   }

   /**
    * DHKeyAgreement is stored under both useKeyAgreement and keyAgreement.
    */
   private void mapDHKeyAgreement(Hashtable p)
   {
      try
      {
         if (!p.containsKey("privateKey"))
            p.put("privateKey", DHPrivateKey.class);
      }
      catch (Throwable t)
      { }
      try
      {
         if (!p.containsKey("publicKey"))
            p.put("publicKey", DHPublicKey.class);
      }
      catch (Throwable t)
      { }
      try
      {
         if (!p.containsKey("useKeyAgreement"))
         {
            p.put("useKeyAgreement", DHKeyAgreement.class);
         }
      }
      catch (Throwable t)
      {
      }
      try
      {
         if (!p.containsKey("keyPairGenerator"))
         {
            p.put("keyPairGenerator", DHKeyPairGenerator.class);
         }
      }
      catch (Throwable t)
      {
      }
      try
      {
         if (!p.containsKey("keyAgreement"))
         {
            p.put("keyAgreement", DHKeyAgreement.class);
         }
      }
      catch (Throwable t)
      {
      }
   }

   /**
    * The dhKeyAgreement OID gets only a cipher entry. This differs from the dh OID, which is
    * handled above.
    */
   private void mapDiffieHellman(Hashtable p)
   {
      try
      {
         if (!p.containsKey("cipher"))
            p.put("cipher", DiffieHellman.class);
      }
      catch (Throwable t)
      { }
   }

   /**
    * Shared by every symmetric cipher filler below, so each cipher OID also gets the generic
    * symmetric key generator.
    */
   private void mapSymmetricKeyGenerator(Hashtable p)
   {
      try
      {
         if (!p.containsKey("symmetricKeyGenerator"))
            p.put("symmetricKeyGenerator", SymmetricKeyGenerator.class);
      }
      catch (Throwable t)
      { }
   }

   /**
    * The ECB and CBC OIDs share this one cipher class.
    */
   private void mapBlowfish(Hashtable p)
   {
      try
      {
         if (!p.containsKey("cipher"))
            p.put("cipher", Blowfish.class);
      }
      catch (Throwable t)
      { }
      mapSymmetricKeyGenerator(p);
   }

   private void mapRC2(Hashtable p)
   {
      try
      {
         if (!p.containsKey("cipher"))
            p.put("cipher", RC2.class);
      }
      catch (Throwable t)
      { }
      mapSymmetricKeyGenerator(p);
   }

   private void mapRC4(Hashtable p)
   {
      try
      {
         if (!p.containsKey("cipher"))
            p.put("cipher", Arcfour.class);
      }
      catch (Throwable t)
      { }
      mapSymmetricKeyGenerator(p);
   }

   /**
    * Both 3DES OIDs, CBC and ECB, get DES_EDE.
    */
   private void map3DES(Hashtable p)
   {
      try
      {
         if (!p.containsKey("cipher"))
            p.put("cipher", DES_EDE.class);
      }
      catch (Throwable t)
      { }
      mapSymmetricKeyGenerator(p);
   }

   private void mapDES(Hashtable p)
   {
      try
      {
         if (!p.containsKey("cipher"))
            p.put("cipher", DES.class);
      }
      catch (Throwable t)
      { }
      mapSymmetricKeyGenerator(p);
   }


   /**
    * All six AES OIDs, covering three key sizes and two modes, share AES and the symmetric key
    * generator.
    */
   private void mapAES(Hashtable p)
   {
      try
      {
         if (!p.containsKey("cipher"))
            p.put("cipher", AES.class);
      }
      catch (Throwable t)
      { }
      mapSymmetricKeyGenerator(p);
   }

   /**
    * Digest fillers set only the messageDigest key.
    */
   private void mapMD2(Hashtable p)
   {
      try
      {
         if (!p.containsKey("messageDigest"))
            p.put("messageDigest", MD2.class);
      }
      catch (Throwable t)
      { }
  }


   private void mapMD5(Hashtable p)
   {
      try
      {
         if (!p.containsKey("messageDigest"))
            p.put("messageDigest", MD5.class);
      }
      catch (Throwable t)
      { }
  }


   /**
    * The six SHA-family OIDs listed in mapTable all receive this single class.
    */
   private void mapSHA(Hashtable p)
   {
      try
      {
         if (!p.containsKey("messageDigest"))
            p.put("messageDigest", SHA.class);
      }
      catch (Throwable t)
      { }
   }


   /**
    * The HMAC class goes under the messageDigest key, the same key that the plain digests use.
    */
   private void mapHMAC(Hashtable p)
   {
      try
      {
         if (!p.containsKey("messageDigest"))
            p.put("messageDigest", HMAC.class);
      }
      catch (Throwable t)
      { }
   }

   private void mapPasswordBasedMAC(Hashtable p)
   {
      try
      {
         if (!p.containsKey("messageDigest"))
            p.put("messageDigest", PasswordBasedMAC.class);
      }
      catch (Throwable t)
      { }
   }


   /**
    * Both cryptoki OIDs get this one table. CkiRSApkcs1 is stored under both cipher and useCipher,
    * and no keyPairGenerator is set.
    */
   private void mapCryptoki(Hashtable p)
   {
     try
     {
        if (!p.containsKey("privateKey"))
           p.put("privateKey", CkiPrivateKey.class);
     }
     catch (Throwable t)
     { }
     try
     {
        if (!p.containsKey("publicKey"))
           p.put("publicKey", CkiPublicKey.class);
     }
     catch (Throwable t)
     { }
     try
     {
        if (!p.containsKey("useSignature"))
           p.put("useSignature", CkiSignature.class);
     }
     catch (Throwable t)
     { }
     try
     {
        if (!p.containsKey("useCipher"))
           p.put("useCipher", CkiRSApkcs1.class);
     }
     catch (Throwable t)
     { }
     try
     {
        if (!p.containsKey("cipher"))
           p.put("cipher", CkiRSApkcs1.class);
     }
     catch (Throwable t)
     { }
   }


   /**
    * Each certificate or CRL extension OID maps to one class, always under the key "extension".
    */
   private void mapX509SubjectKeyIDExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", SubjectKeyIDExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509KeyUsageExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", KeyUsageExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509SubjectAltNameExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", SubjectAltNameExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509IssuerAltNameExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", IssuerAltNameExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509BasicConstraintsExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", BasicConstraintsExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509CRLNumberExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", CRLNumberExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509CRLReasonExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", CRLReasonExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509CRLHoldInstructionExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", CRLHoldInstructionExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509CRLInvalidityDateExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", CRLInvalidityDateExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509DeltaCRLIndicatorExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", DeltaCRLIndicatorExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509IssuingDistPointExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", IssuingDistPointExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509CRLCertificateIssuerExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", CRLCertificateIssuerExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509NameConstraintsExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", NameConstraintsExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509CertificatePoliciesExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", CertificatePoliciesExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509AuthorityKeyIDExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", AuthorityKeyIDExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509PolicyConstraintsExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", PolicyConstraintsExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509ExtKeyUsageExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", ExtKeyUsageExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509CRLDistPointExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", CRLDistPointExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509AuthorityInfoAccessExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", AuthorityInfoAccessExtension.class);
     }
     catch (Throwable t)
     { }
   }

   private void mapX509NetscapeCertTypeExtension(Hashtable p)
   {
     try
     {
        if (!p.containsKey("extension"))
           p.put("extension", NetscapeCertTypeExtension.class);
     }
     catch (Throwable t)
     { }
   }


   /**
    * Bounds one property block for Properties.load, ending it at the first '&' that is not in a
    * comment. Being an inner class, each instance also holds a reference to its manager.
    */
   private class OIDManagerInputStream extends FilterInputStream
   {
      /**
       * True from a '#' or '!' until the next line break.
       */
      private boolean comment = false;
   
      /**
       * Once set, the filter stays at end of stream for the rest of its life.
       */
      private boolean atEOF = false;

      public OIDManagerInputStream(InputStream is)
      { super(is); }

      // Passes characters through until an '&' outside a comment line ends the section.
      public int read()
         throws IOException
      {
         int i;
         // After the end, the underlying stream is never read again, so the bytes after '&' remain
         // for load.
         if (atEOF || (i = in.read()) == -1)
            return -1;
         // A '#' or '!' anywhere on a line, not only at its start, turns on comment mode, and a
         // later '&' on that same line passes through.
         if (comment)
         {
            if (i == '\r' || i == '\n')
               comment = false;
         }
         else if (i == '#' || i == '!')
            comment = true;
         else if (i == '&')
            atEOF = true;
         // The terminating '&' is consumed from the underlying stream but is never passed to the
         // reader.
         return atEOF ? -1 : i;
      }

      /**
       * Reading one byte at a time through read() applies the '&' and comment checks to every
       * byte. The result is -1 only when nothing was read before the end. A partial block returns
       * its count, and the next call returns -1.
       */
      public int read(byte b[], int off, int len) throws IOException
     {
        int count = 0;
        int cur = -1;
        while (count < len && 
               (cur = read()) != -1)
        {
           b[off+count] = (byte)cur;
           count += 1;
        }
        return count == 0 && cur == -1? -1 : count;
     }
   }



}
