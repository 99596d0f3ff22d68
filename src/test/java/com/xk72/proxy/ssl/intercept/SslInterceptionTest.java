package com.xk72.proxy.ssl.intercept;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.crypto.CertificateEntry;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.ssl.SSLContextFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslInterceptionTest {

	@TempDir
	File dir;

	@Test
	void decryptsListedHostsWithMintedCertificateAndTunnelsOthers() throws Exception {
		SSLContextFactory.setCacheDirectory(dir);
		// The origin server's certificate comes from another root than the proxy's.
		final X509Certificate originRoot = useNewRoot();
		final SSLServerSocket server = (SSLServerSocket) SSLContextFactory.createSslContext("localhost").getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final Thread serverThread = new Thread(() -> serve(server));
		serverThread.setDaemon(true);
		serverThread.start();

		final X509Certificate root = useNewRoot();

		final BlockingQueue<ProxyEvent> completed = new LinkedBlockingQueue<>();
		final SslInterceptor proxy = new SslInterceptor();
		proxy.addProxyListener(new ProxyAdapter() {
			@Override
			public void transactionComplete(final ProxyEvent event) {
				completed.add(event);
			}
		});
		proxy.setHosts(Collections.singletonList(new DefaultLocationMatch("localhost")));
		proxy.setInterceptEnabled(true);
		proxy.start(0);
		try {
			final URL url = new URL("https://localhost:" + server.getLocalPort() + "/hello");
			final Proxy through = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getPort()));

			final HttpsURLConnection decrypted = get(url, through, root);
			final X509Certificate minted = (X509Certificate) decrypted.getServerCertificates()[0];
			assertEquals("hello", body(decrypted));
			assertEquals(root.getSubjectX500Principal(), minted.getIssuerX500Principal());
			minted.verify(root.getPublicKey());
			ProxyEvent event = completed.poll(10, TimeUnit.SECONDS);
			assertNotNull(event);
			assertEquals("https", event.getProtocol());
			assertFalse(event.isTunnel());
			assertEquals("GET", event.getMethod());
			assertEquals(200, ((HttpFields) event.getResponseHeader()).getResponseStatus());

			proxy.setHosts(Collections.emptyList());
			final HttpsURLConnection tunnelled = get(url, through, originRoot);
			assertEquals(originRoot.getSubjectX500Principal(), ((X509Certificate) tunnelled.getServerCertificates()[0]).getIssuerX500Principal());
			assertEquals("hello", body(tunnelled));
			event = completed.poll(10, TimeUnit.SECONDS);
			assertNotNull(event);
			assertTrue(event.isTunnel());
		} finally {
			proxy.stop();
			server.close();
		}
	}

	private static X509Certificate useNewRoot() throws Exception {
		final CertificateEntry root = SSLContextFactory.createCaCertificate();
		SSLContextFactory.setCaCertificate((X509Certificate) root.getCertificate(), (PrivateKey) root.getPrivateKey());
		return (X509Certificate) root.getCertificate();
	}

	private static HttpsURLConnection get(final URL url, final Proxy proxy, final X509Certificate trusted) throws Exception {
		final KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("root", trusted);
		final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trust);
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(proxy);
		connection.setSSLSocketFactory(context.getSocketFactory());
		connection.setReadTimeout(10000);
		connection.connect();
		return connection;
	}

	private static String body(final HttpsURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	private static void serve(final SSLServerSocket server) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
					// read the request header
				}
				final OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} catch (Exception e) {
				// next connection
			}
		}
	}
}
