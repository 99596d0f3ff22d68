/*
 * The first test runs an HTTP/2 TLS origin on loopback whose certificate comes from one generated
 * root. It then switches to a second root for the SslInterceptor and sends two requests with a
 * java.net.http client that trusts only the second root. It checks that h2 is used on both sides,
 * that each stream yields one ProxyEvent, and that the Session tree holds both transactions. The
 * second test drives an Http2EndPoint into a byte buffer to check frame order. serveHttp2, respond
 * and writeFrame handle raw frames with the hpack Encoder and Decoder.
 */
package com.xk72.proxy.http2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.twitter.hpack.Decoder;
import com.twitter.hpack.Encoder;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionProxyListener;
import com.xk72.charles.model.Transaction;
import com.xk72.crypto.CertificateEntry;
import com.xk72.proxy.io.HttpRequestWriter;
import com.xk72.proxy.ssl.SSLContextFactory;
import com.xk72.proxy.ssl.intercept.SslInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Http2ProxyTest {

	@TempDir
	File dir;

	@Test
	void interceptedClientAndServerSpeakHttp2AndEachStreamIsRecorded() throws Exception {
		// Generated certificates are cached in the test's temporary folder.
		SSLContextFactory.setCacheDirectory(dir);
		// The origin server's certificate comes from another root than the proxy's.
		useNewRoot();
		// The server's SSL context is made while the first root is current.
		final SSLServerSocket server = (SSLServerSocket) SSLContextFactory.createSslContext("localhost").getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final SSLParameters parameters = server.getSSLParameters();
		// Through ALPN the origin offers only "h2", so a connection that agrees on a protocol
		// speaks HTTP/2.
		parameters.setApplicationProtocols(new String[] { "h2" });
		server.setSSLParameters(parameters);
		final BlockingQueue<String> serverProtocols = new LinkedBlockingQueue<>();
		final Thread serverThread = new Thread(() -> serveHttp2(server, serverProtocols));
		// A daemon thread cannot keep the JVM alive, and its loop ends once the server socket is
		// closed.
		serverThread.setDaemon(true);
		serverThread.start();

		// The client trusts only this root, so its handshake succeeds only with a certificate that
		// the proxy issues under it.
		final X509Certificate root = useNewRoot();
		final BlockingQueue<ProxyEvent> completed = new LinkedBlockingQueue<>();
		final Session session = new Session();
		final SslInterceptor proxy = new SslInterceptor();
		// Records each transaction into the session, which collect() walks at the end.
		proxy.addProxyListener(new SessionProxyListener(session));
		proxy.addProxyListener(new ProxyAdapter() {
			@Override
			public void transactionComplete(final ProxyEvent event) {
				completed.add(event);
			}
		});
		// Only "localhost" is intercepted, which is the host the requests name.
		proxy.setHosts(Collections.singletonList(new DefaultLocationMatch("localhost")));
		proxy.setInterceptEnabled(true);
		proxy.start(0);
		try {
			// An https URI with a proxy makes the client open a CONNECT tunnel. HTTP_2 asks it to
			// negotiate h2 inside the tunnel.
			final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(trusting(root))
					.proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxy.getPort()))).build();
			for (String path : new String[] { "/one", "/two" }) {
				final HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:" + server.getLocalPort() + path)).timeout(Duration.ofSeconds(10)).build();
				final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
				assertEquals(HttpClient.Version.HTTP_2, response.version());
				assertEquals(200, response.statusCode());
				assertEquals("hello " + path, response.body());

				// One event is expected per stream. poll returns null after 10 seconds, which
				// fails the next assertion.
				final ProxyEvent event = completed.poll(10, TimeUnit.SECONDS);
				assertNotNull(event);
				assertTrue(event.getRequestHeader() instanceof Http2Fields);
				assertEquals(path, event.getPath());
				assertEquals("h2", event.getAlpnProtocol());
			}
			// The origin records one ALPN result per accepted connection, and the first must be
			// "h2".
			assertEquals("h2", serverProtocols.poll(10, TimeUnit.SECONDS));

			// The session holds the streams, and no CONNECT left open once its delay has passed.
			Thread.sleep(3000);
			final List<String> recorded = new ArrayList<>();
			collect(session, recorded);
			// The list is in tree order and holds only transactions, so a CONNECT still left open
			// would add an entry.
			assertEquals(Arrays.asList("GET /one 200", "GET /two 200"), recorded);
		} finally {
			proxy.stop();
			server.close();
		}
	}

	/**
	 * A peer's first frame must be SETTINGS: the window update the proxy owes a client for its body
	 * waits until the server's SETTINGS have been passed on to it.
	 */
	@Test
	void windowUpdateWaitsForTheSettingsThatOpenTheConnection() throws Exception {
		// Collects every frame the endpoint writes, so the test can see what went out and in what
		// order.
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		final Http2ProxyHandler.Http2EndPoint client = new Http2ProxyHandler.Http2EndPoint(Http2ProxyHandler.Http2EndPoint.EndPointType.CLIENT, "test", null, new HttpRequestWriter(sent));
		// Claiming window blocks this thread until the endpoint may send the window update.
		final Thread consumer = new Thread(() -> client.claimWindow(1, 65535, 0, false));
		consumer.start();
		consumer.join(500);
		// After 500 ms nothing has been written, because no SETTINGS frame has gone out yet.
		assertEquals(0, sent.size());

		// An empty SETTINGS frame with no flags on stream 0. Sending it releases the waiting
		// claim.
		client.sendFrame(new Frame(Frame.Type.SETTINGS, (byte) 0, 0, new byte[0], 0, 0));
		consumer.join(5000);
		final byte[] frames = sent.toByteArray();
		// The 9-byte header of the empty SETTINGS frame, then a WINDOW_UPDATE of 9 header bytes
		// plus a 4-byte increment, make 22 bytes.
		assertEquals(9 + 13, frames.length);
		// Byte 3 of each frame header is its type, 4 for SETTINGS. The second frame's type sits at
		// offset 9 + 3, and 8 there is WINDOW_UPDATE.
		assertEquals(4, frames[3]);
		assertEquals(8, frames[9 + 3]);
	}

	/**
	 * Walks depth-first and records a node before its children, so transactions appear in tree
	 * order.
	 */
	private static void collect(final ModelNode node, final List<String> recorded) {
		if (node instanceof Transaction) {
			final Transaction transaction = (Transaction) node;
			recorded.add(transaction.getMethod() + " " + transaction.getPath() + " " + transaction.getResponseStatus());
		}
		for (ModelNode child : node.getChildren()) {
			collect(child, recorded);
		}
	}

	/**
	 * Generates a CA and makes it current for certificates created afterwards, then returns its
	 * certificate for the client's trust store.
	 */
	private static X509Certificate useNewRoot() throws Exception {
		final CertificateEntry root = SSLContextFactory.createCaCertificate();
		SSLContextFactory.setCaCertificate((X509Certificate) root.getCertificate(), (PrivateKey) root.getPrivateKey());
		return (X509Certificate) root.getCertificate();
	}

	/**
	 * load(null, null) starts an empty in-memory store. Trusting only the given certificate, and
	 * passing no key managers, gives a client context.
	 */
	private static SSLContext trusting(final X509Certificate trusted) throws Exception {
		final KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("root", trusted);
		final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trust);
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		return context;
	}

	/**
	 * A minimal HTTP/2 origin: answers every request stream with 200 and "hello " plus its path.
	 */
	private static void serveHttp2(final SSLServerSocket server, final BlockingQueue<String> protocols) {
		// Serves one connection at a time. Any exception, GOAWAY included, drops that connection
		// and waits for the next.
		while (!server.isClosed()) {
			try (SSLSocket socket = (SSLSocket) server.accept()) {
				socket.startHandshake();
				protocols.add(socket.getApplicationProtocol());
				final DataInputStream in = new DataInputStream(socket.getInputStream());
				final OutputStream out = socket.getOutputStream();
				// The client's 24-byte connection preface is read and discarded.
				in.readFully(new byte[24]);
				// The server's first frame must be SETTINGS: type 4, no flags, empty, on stream 0.
				writeFrame(out, 4, 0, 0, new byte[0]);
				final Decoder decoder = new Decoder(8192, 4096);
				final Encoder encoder = new Encoder(4096);
				// Keeps each stream's :path from its HEADERS frame, so the response can be sent
				// later when the body ends.
				final Map<Integer, String> paths = new HashMap<>();
				while (true) {
					final byte[] header = new byte[9];
					in.readFully(header);
					// The length is 24-bit big-endian. For example, bytes 0x00 0x01 0x02 give 258.
					final int length = ((header[0] & 0xff) << 16) | ((header[1] & 0xff) << 8) | (header[2] & 0xff);
					final int type = header[3];
					final int flags = header[4];
					final int streamId = Frame.readStreamId(header, 5);
					final byte[] payload = new byte[length];
					in.readFully(payload);
					// A SETTINGS frame without the ACK flag is answered with an empty SETTINGS
					// ACK.
					if (type == 4 && (flags & 1) == 0) {
						writeFrame(out, 4, 1, 0, new byte[0]);
					} else if (type == 1) {
						// PADDED (8) adds a 1-byte pad length and PRIORITY (0x20) adds 5 bytes, so
						// flags 0x28 give offset 6. The trailing padding of payload[0] bytes is
						// cut too.
						final int offset = ((flags & 8) != 0 ? 1 : 0) + ((flags & 0x20) != 0 ? 5 : 0);
						final int padding = (flags & 8) != 0 ? payload[0] & 0xff : 0;
						decoder.decode(new ByteArrayInputStream(payload, offset, length - offset - padding), (name, value, sensitive) -> {
							if (":path".equals(new String(name, StandardCharsets.US_ASCII))) {
								paths.put(streamId, new String(value, StandardCharsets.US_ASCII));
							}
						});
						decoder.endHeaderBlock();
						// END_STREAM on HEADERS means no body follows, so the answer goes out at
						// once. Otherwise it waits for the DATA frame that ends the stream.
						if ((flags & 1) != 0) {
							respond(out, encoder, streamId, paths.get(streamId));
						}
					} else if (type == 0 && (flags & 1) != 0) {
						respond(out, encoder, streamId, paths.get(streamId));
					} else if (type == 6 && (flags & 1) == 0) {
						writeFrame(out, 6, 1, 0, payload);
					} else if (type == 7) {
						// GOAWAY ends this connection, and try-with-resources closes the socket.
						break;
					}
				}
			} catch (Exception e) {
				// next connection
			}
		}
	}

	/**
	 * The header block gets :status 200 and a text content type, sent as HEADERS with END_HEADERS
	 * (4). Then DATA with END_STREAM (1) closes the stream with the body "hello " plus the path.
	 */
	private static void respond(final OutputStream out, final Encoder encoder, final int streamId, final String path) throws IOException {
		final ByteArrayOutputStream block = new ByteArrayOutputStream();
		encoder.encodeHeader(block, ":status".getBytes(StandardCharsets.US_ASCII), "200".getBytes(StandardCharsets.US_ASCII), false);
		encoder.encodeHeader(block, "content-type".getBytes(StandardCharsets.US_ASCII), "text/plain".getBytes(StandardCharsets.US_ASCII), false);
		writeFrame(out, 1, 4, streamId, block.toByteArray());
		writeFrame(out, 0, 1, streamId, ("hello " + path).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Builds the 9-byte header: a 3-byte big-endian length, then type, flags and a 4-byte stream
	 * id.
	 */
	private static void writeFrame(final OutputStream out, final int type, final int flags, final int streamId, final byte[] payload) throws IOException {
		final byte[] header = new byte[9];
		header[0] = (byte) (payload.length >>> 16);
		header[1] = (byte) (payload.length >>> 8);
		header[2] = (byte) payload.length;
		header[3] = (byte) type;
		header[4] = (byte) flags;
		Frame.writeStreamId(header, 5, streamId);
		// Locking the stream keeps a frame's header, payload and flush together even if several
		// threads write to it.
		synchronized (out) {
			out.write(header);
			out.write(payload);
			out.flush();
		}
	}
}
