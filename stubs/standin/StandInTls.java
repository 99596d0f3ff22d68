// Shared by the stand-in servers in this package (not a stand-in itself): a self-signed certificate
// for the host names a stand-in answers for, the trust store a JVM needs to trust it, and the hosts
// file that the JDK reads from the system property jdk.net.hosts.file to send those names to it.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandInTls {
    public static final String PASSWORD = "standin";
    private final X509Certificate certificate;
    private final KeyStore keyStore;

    public StandInTls(String... hostNames) throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        GeneralName[] names = new GeneralName[hostNames.length];
        for (int i = 0; i < hostNames.length; i++) {
            names[i] = new GeneralName(GeneralName.dNSName, hostNames[i]);
        }
        X500Name subject = new X500Name("CN=" + hostNames[0]);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 30 * 86400000L), subject, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        try {
            certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
        keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("standin", keyPair.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] {certificate});
    }

    public HttpsServer createServer(InetSocketAddress address) throws GeneralSecurityException, IOException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    /**
     * A client context that trusts this certificate only.
     */
    public SSLContext clientContext() throws GeneralSecurityException, IOException {
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context;
    }

    /**
     * Writes a PKCS12 trust store (password "standin") for -Djavax.net.ssl.trustStore.
     */
    public void writeTrustStore(File file) throws GeneralSecurityException, IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore().store(out, PASSWORD.toCharArray());
        }
    }

    private KeyStore trustStore() throws GeneralSecurityException, IOException {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("standin", certificate);
        return trustStore;
    }

    /**
     * Adds "address name..." to a hosts file for -Djdk.net.hosts.file, starting a new file with
     * localhost. Names missing from that file do not resolve at all.
     */
    public static void addHosts(File hostsFile, String address, String... hostNames) throws IOException {
        StringBuilder lines = new StringBuilder();
        if (!hostsFile.exists()) {
            lines.append("127.0.0.1 localhost\n");
        }
        lines.append(address);
        for (String hostName : hostNames) {
            lines.append(' ').append(hostName);
        }
        lines.append('\n');
        Files.write(hostsFile.toPath(), lines.toString().getBytes(StandardCharsets.US_ASCII), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
