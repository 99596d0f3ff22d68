/*
 * Holds a certificate with a key and a certificate chain. The constructor stores each reference as
 * given, and the getters return those same references, the chain array included.
 */
package com.xk72.crypto;

import java.security.Key;
import java.security.cert.Certificate;

public final class CertificateEntry
{
   private final Certificate certificate;
   private final Key key;
   private final Certificate[] certificateChain;

   public CertificateEntry(Certificate certificate, Key key, Certificate[] certificateChain)
   {
      this.certificate = certificate;
      this.key = key;
      this.certificateChain = certificateChain;
   }

   public final Certificate getCertificate()
   {
      return certificate;
   }

   public final Key getPrivateKey()
   {
      return key;
   }

   public final Certificate[] getCertificateChain()
   {
      // Returns the stored array itself, so changes made through it are seen by every holder of
      // this entry.
      return certificateChain;
   }
}
