/*
 * Builds SSLContext objects whose server certificates are made on demand and signed by a
 * configurable CA certificate and key. createSslContext and createContextFromCertificate both
 * reduce to a subject, a validity window, a key algorithm and key parameters.
 * issueCertificateContext then looks for a key store in the memory cache, then on disk, and only
 * otherwise generates a key pair and a certificate chained to the CA. Generated stores are kept in
 * memory and, when they mirror an existing certificate and a cache directory is set, written to
 * disk. setCaCertificate has to run first: issuing checks for the CA, and the store password and
 * cache file names come from it. createDynamicContext instead takes keys from a pluggable loader
 * and falls back to a shared context with an empty key store.
 */
package com.xk72.proxy.ssl;

import com.renleto.util.Strings;
import com.xk72.crypto.CertificateEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.interfaces.DHPublicKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * All state is static, so every caller shares one CA, one cache and one serial counter.
 */
public class SSLContextFactory {
   private static final Logger log = Logger.getLogger("com.xk72.proxy.ssl.SSLContextFactory");

   private static String keyAlgorithm = "RSA";
   /**
    * An Integer bit count held as Object, so it can travel in the same keySpec slot as the
    * parameter specs used when mirroring a certificate.
    */
   private static Object keySize = 2048;
   /**
    * Used when the CA signs itself; issued certificates name their signature algorithm directly.
    */
   private static String signatureAlgorithm = "SHA256WITHRSA";
   private static final int v3Version = 3;
   private static final int v4Version = 4;
   /**
    * Set by setCaCertificate and used for every key entry and key store file made here, so it
    * stays null until a CA is set.
    */
   private static char[] storePassword;
   /**
    * HashMap is not thread-safe, so every read and write below synchronizes on the map itself.
    */
   private static Map<SubjectCertificateKey, KeyStore> keyStoreCache = new HashMap<>();

   /**
    * When false, the disk cache is neither read nor written and new stores are not added to
    * memory, but the memory lookup still runs.
    */
   private static boolean cachingEnabled = true;

   static {
      // Registers BouncyCastle under the provider name BC, which the signer and converter in
      // issueCertificateContext request by name.
      Security.addProvider(new BouncyCastleProvider());
   }

   /**
    * Seeded with the current time in milliseconds and incremented once per createContext call,
    * including calls that end up reusing a cached key store.
    */
   private static long serialCounter = System.currentTimeMillis();
   private static SecureRandom random = new SecureRandom();
   /**
    * Built lazily by getDefaultContext and then reused.
    */
   private static SSLContext defaultContext;
   private static X509Certificate caCertificate;
   private static PrivateKey caPrivateKey;
   private static ClientCertificateLoader dynamicProvider;
   private static String protocol;
   private static File cacheDirectory;


   static {
      // Probes for the SSL_TLS protocol name; if the platform lacks it, getInstance throws and
      // every context here uses SSL instead.
      try {
         SSLContext.getInstance("SSL_TLS");
         protocol = "SSL_TLS";
      } catch (NoSuchAlgorithmException e) {
         protocol = "SSL";
      }
   }

   public static void setDynamicProvider(ClientCertificateLoader provider) {
      dynamicProvider = provider;
   }

   /**
    * When null, keyStoreFile returns null and generated key stores are neither read from nor
    * written to disk.
    */
   public static void setCacheDirectory(File directory) {
      cacheDirectory = directory;
   }

   public static SSLContext createSslContext(String domain) {
      String subjectName = buildSubjectDn(domain);
      // Validity runs from 30 days ago to 365 days ahead; the L suffix keeps the product in long,
      // since 365*24*60*60*1000 = 31,536,000,000 exceeds the int maximum of 2,147,483,647. No
      // original certificate is passed, so the result is a v3 certificate with only key identifier
      // extensions, cached in memory only.
      return createContext(new X500Principal(subjectName), new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000), new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000), null, domain, keyAlgorithm, keySize);
   }

   private static String buildSubjectDn(String domain) {
      // Only the CN varies; the rest of the DN is fixed.
      return "CN=" + domain + ", C=NZ, O=Example Labs Limited, OU=Example Proxy";
   }

   /**
    * Same window and key defaults as createSslContext, but with a caller-supplied DN string.
    */
   private static SSLContext createContextWithSubject(String subjectName, String domain) {
      return createContext(new X500Principal(subjectName), new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000), new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000), null, domain, keyAlgorithm, keySize);
   }

   /**
    * Creates a new root certificate, with its key, to sign the certificates issued to hosts: a
    * self-signed CA certificate valid for a year.
    */
   public static CertificateEntry createCaCertificate() throws IOException, NoSuchAlgorithmException, CertificateException, OperatorCreationException {
      KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(keyAlgorithm);
      // keySize holds an Integer, so the cast succeeds for the default 2048.
      keyPairGen.initialize((Integer)keySize);
      KeyPair keyPair = keyPairGen.generateKeyPair();
      long now = System.currentTimeMillis();
      // Subject and issuer are the same name, making the certificate self-signed; the date part
      // uses US month names, so it does not vary with the host locale.
      X500Name name = new X500Name("CN=Example Proxy CA " + new SimpleDateFormat("d MMM yyyy", Locale.US).format(new Date(now)) + ", OU=Example Proxy, O=Example Labs Limited, C=NZ");
      // Serial is 64 random bits; the start is 24L*60*60*1000 = 86,400,000 ms before now.
      JcaX509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(name, new BigInteger(64, random), new Date(now - 24L * 60 * 60 * 1000), new Date(now + 365L * 24 * 60 * 60 * 1000), name, keyPair.getPublic());
      // Critical CA constraint with path length 0: it may sign end-entity certificates but not
      // further CAs, and key usage limits it to signing certificates and CRLs.
      certGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
      certGen.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
      certGen.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));
      // Signed with its own private key; the returned entry's chain is just the certificate
      // itself.
      ContentSigner sigGen = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());
      X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certGen.build(sigGen));
      return new CertificateEntry(certificate, keyPair.getPrivate(), new Certificate[]{certificate});
   }

   public static void setCaCertificate(X509Certificate certificate, PrivateKey privateKey) {
      caPrivateKey = privateKey;
      caCertificate = certificate;
      // The password is a SHA-1 hex digest of a fixed prefix plus the CA's subject, issuer and
      // serial, so changing the CA changes both the password and, through the CA serial in
      // keyStoreFile, the cache file names.
      storePassword = Strings.digestHex("4" + certificate.getSubjectDN() + certificate.getIssuerDN() + certificate.getSerialNumber(), "SHA-1").toCharArray();
   }

   public static String getStorePassword() {
      // Throws NullPointerException until setCaCertificate has run.
      return new String(storePassword);
   }

   private static SSLContext createContextFromCertificate(X509Certificate certificate) {
      return createContextFromCertificate(certificate, (String)null);
   }

   /**
    * Mirrors an upstream certificate: same subject, validity and key type, re-signed by the CA.
    * When domain is given and differs from the CN, the CN is replaced and the domain is passed on
    * so copyExtension appends it to the subject alternative names; otherwise null goes down and
    * extensions are copied as they are.
    */
   public static SSLContext createContextFromCertificate(X509Certificate certificate, String domain) {
      X500Principal subjectDN = certificate.getSubjectX500Principal();
      X500Principal existingSubject = subjectDN;
      String existingCommonName = getCommonName(subjectDN);
      String commonNameToUse = null;
      if(domain != null && !domain.equals(existingCommonName)) {
         subjectDN = replaceCommonName(domain, subjectDN);
         commonNameToUse = domain;
      }
      // This local shadows the static default, so the new key matches the original's type.
      String keyAlgorithm = certificate.getPublicKey().getAlgorithm();
      Object keySpec = null;
      PublicKey publicKey = certificate.getPublicKey();
      // keySpec tells how to size the new key: an Integer bit length for RSA, or the original's
      // domain parameters for EC, DSA and DH. Any other key type leaves it null, and
      // issueCertificateContext then never initializes the generator, so the provider's defaults
      // apply.
      if(publicKey instanceof RSAPublicKey) {
         keySpec = ((RSAPublicKey)publicKey).getModulus().bitLength();
      } else if(publicKey instanceof ECPublicKey) {
         keySpec = ((ECPublicKey)publicKey).getParams();
      } else if(publicKey instanceof DSAPublicKey) {
         keySpec = ((DSAPublicKey)publicKey).getParams();
      } else if(publicKey instanceof DHPublicKey) {
         keySpec = ((DHPublicKey)publicKey).getParams();
      }

      return createContext(subjectDN, certificate.getNotBefore(), certificate.getNotAfter(), certificate, commonNameToUse, keyAlgorithm, keySpec);
   }

   /**
    * Reads the CN from the RFC 2253 form returned by getName, up to the next comma:
    * "CN=a.com,O=Org" gives "a.com". A DN without CN gives null, which counts as differing from
    * any non-null domain.
    */
   private static String getCommonName(X500Principal principal) {
      String name = principal.getName();
      int ix = name.indexOf("CN=");
      if(ix != -1) {
         int ix2 = name.indexOf(",", ix);
         return ix2 != -1?name.substring(ix + 3, ix2):name.substring(ix + 3);
      } else {
         return null;
      }
   }

   /**
    * Splices commonName in place of the existing CN value: b.com in "CN=a.com,O=Org" gives
    * "CN=b.com,O=Org". A DN without CN is dropped in favor of the standard subject built for
    * commonName.
    */
   private static X500Principal replaceCommonName(String commonName, X500Principal principal) {
      String subjectName = principal.getName();
      int ix = subjectName.indexOf("CN=");
      if(ix != -1) {
         int ix2 = subjectName.indexOf(",", ix);
         subjectName = ix2 != -1?subjectName.substring(0, ix + 3) + commonName + subjectName.substring(ix2):subjectName.substring(0, ix + 3) + commonName;
      } else {
         subjectName = buildSubjectDn(commonName);
      }

      return new X500Principal(subjectName);
   }

   /**
    * Takes the next serial whether or not a new certificate is built.
    */
   private static SSLContext createContext(X500Principal subject, Date startDate, Date endDate, X509Certificate originalCert, String domain, String algorithm, Object keySpec) {
      return issueCertificateContext(subject, BigInteger.valueOf(serialCounter++), startDate, endDate, originalCert, domain, algorithm, keySpec);
   }

   @SneakyThrows
   private static SSLContext issueCertificateContext(X500Principal subject, BigInteger serialNumber, Date startDate, Date endDate, X509Certificate originalCertificate, String domain, String algorithm, Object keySpec) {
      SSLContext sslContext;
      try {
         KeyStore keyStore;
         synchronized(keyStoreCache) {
            keyStore = keyStoreCache.get(new SubjectCertificateKey(subject, originalCertificate));
         }

         if(keyStore == null && cachingEnabled) {
            // Returns null when there is no original certificate, no cache directory, no file, or
            // the file fails to load.
            keyStore = loadKeyStore(subject, originalCertificate);
         }
         if(keyStore == null) {
            // The CA is checked only here, when a new certificate has to be signed.
            if(caCertificate == null || caPrivateKey == null) {
               throw new IOException("SSLContextFactory does not have a CA certificate set");
            }

            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(algorithm);
            // Order matters: EC and DH parameter specs, and DSA parameters that are also an
            // AlgorithmParameterSpec, take the first branch, so the DSAParams branch only catches
            // DSA parameters of another type. An Integer is a size in bits, as in RSA 2048.
            if(keySpec instanceof AlgorithmParameterSpec) {
               keyPairGen.initialize((AlgorithmParameterSpec)keySpec);
            } else if(keySpec instanceof Integer) {
               keyPairGen.initialize((Integer)keySpec);
            } else if(keySpec instanceof DSAParams) {
               DSAKeyPairGenerator dsaKeyPairGenerator = (DSAKeyPairGenerator)keyPairGen;
               dsaKeyPairGenerator.initialize((DSAParams)keySpec, null);
            }
            KeyPair keyPair = keyPairGen.generateKeyPair();

            X509Certificate certificate;
            // Only version 3, or no original, gives a v3 certificate; any other version gives a v1
            // certificate with no extensions.
            int version = originalCertificate != null?originalCertificate.getVersion():3;
            if(version == 3) {
               JcaX509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(caCertificate.getSubjectX500Principal(), serialNumber, startDate, endDate, subject, keyPair.getPublic());
               if(originalCertificate != null) {
                  // copyExtension skips the original's key identifiers, so the two added below are
                  // the only ones.
                  copyExtensions(originalCertificate, certGen, domain);
               }
               JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
               // The authority key identifier points at the CA, the subject key identifier at the
               // new public key.
               certGen.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(caCertificate));
               certGen.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
               // Signed with the CA's private key through the BC provider registered in the static
               // block.
               ContentSigner sigGen = new JcaContentSignerBuilder("SHA256WITHRSA").setProvider("BC").build(caPrivateKey);
               certificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certGen.build(sigGen));
            } else {
               JcaX509v1CertificateBuilder certGen = new JcaX509v1CertificateBuilder(caCertificate.getSubjectX500Principal(), serialNumber, startDate, endDate, subject, keyPair.getPublic());
               ContentSigner sigGen = new JcaContentSignerBuilder("SHA256WITHRSA").setProvider("BC").build(caPrivateKey);
               certificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certGen.build(sigGen));
            }
            // Leaf first, then the CA, so a client can build the path up to the CA.
            Certificate[] chain = new Certificate[]{certificate, caCertificate};

            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // load(null, ...) initializes an empty store, which KeyStore requires before
            // setKeyEntry.
            keyStore.load(null, storePassword);
            // One alias; the entry password is the same storePassword that KeyManagerFactory.init
            // uses below, and the two must match for the key to be recovered.
            keyStore.setKeyEntry("mycert", keyPair.getPrivate(), storePassword, chain);

            // Round-trip the key store through a byte stream before use
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            keyStore.store(os, storePassword);

            keyStore.load(new ByteArrayInputStream(os.toByteArray()), storePassword);

            // Cached in memory under the same key as the lookup above; storeKeyStore adds its own
            // conditions for the disk write.
            if(cachingEnabled) {
               synchronized(keyStoreCache) {
                  keyStoreCache.put(new SubjectCertificateKey(subject, originalCertificate), keyStore);
               }
               storeKeyStore(subject, originalCertificate, keyStore);
            }
         }
         KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keyManagerFactory.init(keyStore, storePassword);
         // Trust comes from createTrustManagers, not from the platform trust store.
         TrustManager[] trustManagers = createTrustManagers();
         sslContext = SSLContext.getInstance(protocol);
         sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, random);
      } catch (IOException e) {
         throw e;
      } catch (GeneralSecurityException e) {
         throw new IOException(e.toString());
      } catch (OperatorCreationException e) {
         throw new IOException(e.toString());
      }
      return sslContext;
   }

   /**
    * Writes the store only for a mirrored certificate with a cache directory set, creating parent
    * directories as needed. An IOException is logged as a warning and not thrown, so a failed
    * write still leaves the memory copy in use.
    */
   @SneakyThrows
   private static void storeKeyStore(X500Principal subject, X509Certificate originalCertificate, KeyStore keyStore) {
      if(originalCertificate != null && cacheDirectory != null) {
         try {
            File certificateFile = keyStoreFile(subject, originalCertificate);
            certificateFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(certificateFile)) {
               keyStore.store(out, storePassword);
            }
         } catch (IOException e) {
            log.log(Level.WARNING, "Failed to store generated SSL certificated: " + e.getMessage(), e);
         }
      }
   }

   /**
    * Reads the stored key store for a mirrored certificate and also puts it in the memory cache,
    * so later calls find it there. Any load failure, such as a wrong password or a corrupt file,
    * returns null; a new store is then generated and storeKeyStore overwrites the file.
    */
   private static KeyStore loadKeyStore(X500Principal subject, X509Certificate originalCertificate) {
      if(originalCertificate != null) {
         File certificateFile = keyStoreFile(subject, originalCertificate);
         if(certificateFile != null && certificateFile.exists()) {
            try {
               KeyStore keyStore1 = KeyStore.getInstance(KeyStore.getDefaultType());
               try (FileInputStream in = new FileInputStream(certificateFile)) {
                  keyStore1.load(in, storePassword);
               }

               synchronized(keyStoreCache) {
                  keyStoreCache.put(new SubjectCertificateKey(subject, originalCertificate), keyStore1);
                  return keyStore1;
               }
            } catch (IOException e) {
               return null;
            } catch (GeneralSecurityException e) {
               return null;
            }
         }
      }
      return null;
   }

   /**
    * The name joins SHA-1 hex digests of the new subject and the original issuer with the
    * original's serial and the CA's serial, as in <digest>-12345-67890-<digest>.keystore, so the
    * same upstream certificate under another CA maps to another file. Reads caCertificate, so the
    * CA must be set.
    */
   private static File keyStoreFile(X500Principal subject, X509Certificate originalCertificate) {
      if(originalCertificate != null && cacheDirectory != null) {
         String subjectName = subject.getName();
         String issuerName = originalCertificate.getIssuerX500Principal().toString();
         String filename = Strings.digestHex(subjectName, "SHA-1") + "-" + originalCertificate.getSerialNumber().toString() + "-" + caCertificate.getSerialNumber().toString() + "-" + Strings.digestHex(issuerName, "SHA-1") + ".keystore";
         return new File(cacheDirectory, filename);
      } else {
         return null;
      }
   }

   /**
    * Critical extensions are copied with critical=true and the rest with false, so each keeps its
    * criticality; either set is null when the original has no extensions.
    */
   private static void copyExtensions(X509Certificate originalCertificate, JcaX509v3CertificateBuilder certGen, String domain) throws IOException, CertificateEncodingException {

      Set<String> criticalExtensionOids = originalCertificate.getCriticalExtensionOIDs();
      if(criticalExtensionOids != null) {
         Iterator i = criticalExtensionOids.iterator();

         while(i.hasNext()) {
            String nextOid = (String)i.next();
            copyExtension(new ASN1ObjectIdentifier(nextOid), originalCertificate, certGen, true, domain);
         }
      }

      Set<String> nonCriticalExtensionFoids = originalCertificate.getNonCriticalExtensionOIDs();
      if(nonCriticalExtensionFoids != null) {
         Iterator i = nonCriticalExtensionFoids.iterator();

         while(i.hasNext()) {
            String nextOid = (String)i.next();
            copyExtension(new ASN1ObjectIdentifier(nextOid), originalCertificate, certGen, false, domain);
         }
      }
   }

   private static void copyExtension(ASN1ObjectIdentifier oid, X509Certificate originalCertificate, JcaX509v3CertificateBuilder certGen, boolean critical, String domain) throws IOException, CertificateEncodingException {
      // Drops the original's authority info access, certificate policies and CRL distribution
      // points, and its key identifiers, which issueCertificateContext adds fresh for the CA and
      // the new key.
      if(!oid.equals(Extension.authorityInfoAccess) && !oid.equals(Extension.certificatePolicies)) {
         if(!oid.equals(Extension.authorityKeyIdentifier) && !oid.equals(Extension.subjectKeyIdentifier) && !oid.equals(Extension.cRLDistributionPoints)) {

            if(oid.equals(Extension.subjectAlternativeName) && domain != null) {
               GeneralName n = new GeneralName(2, domain);
               GeneralNames names = new GeneralNames(n);
               // getExtensionValue returns a DER octet string wrapping the encoded extension, so
               // it is unwrapped to bytes and parsed again as the GeneralNames sequence.
               ASN1OctetString octs = (ASN1OctetString)ASN1Primitive.fromByteArray(originalCertificate.getExtensionValue(oid.getId()));
               ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(octs.getOctets()));
               GeneralNames genNames = GeneralNames.getInstance(seq);
               GeneralName[] genNamesArray = genNames.getNames();
               GeneralName[] newArray = new GeneralName[genNamesArray.length + 1];
               System.arraycopy(genNamesArray, 0, newArray, 0, genNamesArray.length);
               newArray[genNamesArray.length] = n;
               genNames = GeneralNames.getInstance(new DERSequence(newArray));
               certGen.addExtension(Extension.subjectAlternativeName, critical, genNames);
            } else {
               // Every other extension is copied as encoded in the original, with the given
               // criticality.
               certGen.copyAndAddExtension(oid, critical, originalCertificate);
            }
         }
      }
   }

   /**
    * Reads each alias of a PKCS12 file into a fresh in-memory store of the default type, printing
    * each key and re-adding it with an empty password and its chain.
    */
   public static void main(String[] args) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

      String keyStoreType = "PKCS12";
      String keyStoreFile = "/Applications/ExampleProxy.app/Contents/Resources/Java/user.P12"; //the path of keystore file
      String keyStorePass = "<keystore-password>"; //the password of keystore

      FileInputStream is = new FileInputStream(keyStoreFile);
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      // The same password opens the file and each key in it.
      keyStore.load(is, keyStorePass.toCharArray());

      KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
      jks.load(null);

      Enumeration en = keyStore.aliases();
      while (en.hasMoreElements()) {
         String aliasKey = (String)en.nextElement();
         Certificate c = keyStore.getCertificate(aliasKey);
         Certificate[] chain = keyStore.getCertificateChain(aliasKey);
         Key key = keyStore.getKey(aliasKey, keyStorePass.toCharArray());
         System.out.println(key);
         jks.setCertificateEntry(aliasKey, c);
         jks.setKeyEntry(aliasKey, key, "".toCharArray(), chain);
      }

   }

   /**
    * Without a loader, or when it has nothing for this host and port, the shared default context
    * is returned. Otherwise a new context is built on every call from a fresh key store that the
    * loader fills; nothing here is cached.
    */
   public static SSLContext createDynamicContext(String domain, int port) throws IOException {
      if(dynamicProvider == null || !dynamicProvider.hasCertificate(domain, port)) {
         return SSLContextFactory.getDefaultContext();
      }
      try {
         TrustManager[] trustManagers = createTrustManagers();
         KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         keyStore.load(null, storePassword);
         // The loader has to store its keys under storePassword, since the key manager factory is
         // initialized with that same password.
         dynamicProvider.loadCertificates(domain, port, keyStore, storePassword);
         KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keyManagerFactory.init(keyStore, storePassword);
         SSLContext sslContext = SSLContext.getInstance(protocol);
         sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, random);
         return sslContext;
      } catch (GeneralSecurityException ex) {
         throw new IOException(ex.toString());
      }
   }

   /**
    * Its key store is empty, so it offers no key of its own, and it uses the same trust managers
    * as the other contexts here.
    */
   private static SSLContext getDefaultContext() throws IOException {
      if(defaultContext != null) {
         return defaultContext;
      }
      try {
         TrustManager[] trustManagers = createTrustManagers();
         KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         keyStore.load(null, storePassword);
         KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keyManagerFactory.init(keyStore, storePassword);
         SSLContext sslContext = SSLContext.getInstance(protocol);
         sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, random);
         defaultContext = sslContext;
         return sslContext;
      } catch (GeneralSecurityException e) {
         throw new IOException(e.toString());
      }
   }

   private static SSLContext newSslContext() throws NoSuchAlgorithmException {
      return SSLContext.getInstance(protocol);
   }

   /**
    * Each call builds a new one-element array holding a NullX509ExtendedTrustManager, which every
    * context above uses in place of the platform trust store.
    */
   private static TrustManager[] createTrustManagers() {
      return new TrustManager[]{new NullX509ExtendedTrustManager()};
   }

   /**
    * Unlike the other contexts, this one trusts through the platform's default trust managers
    * (init with null selects the default trust store), each X509TrustManager wrapped in
    * AcceptedIssuerTrustManager and given the current CA certificate as an accepted issuer. It has
    * no key managers and lets the platform choose the random source.
    */
   public static SSLContext createTrustingContext() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore)null);
      TrustManager[] trustManagers = factory.getTrustManagers();

      for(int i = 0; i < trustManagers.length; ++i) {
         if(trustManagers[i] instanceof X509TrustManager) {
            AcceptedIssuerTrustManager trustManager = new AcceptedIssuerTrustManager((X509TrustManager)trustManagers[i]);
            trustManager.addAcceptedIssuer(caCertificate);
            trustManagers[i] = trustManager;
         }
      }

      SSLContext sslContext = SSLContext.getInstance(protocol);
      sslContext.init(null, trustManagers, null);
      return sslContext;
   }

   private static boolean isCachingEnabled() {
      return cachingEnabled;
   }

   private static void setCachingEnabled(boolean enabled) {
      cachingEnabled = enabled;
   }
}
