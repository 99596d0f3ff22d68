/*
 * Reads a zip archive of captured HTTP traffic and turns it into a Session of Transaction objects.
 * importSession walks the zip entries, groups those under raw/ by the numeric id in their names,
 * and routes each to readRequest, readResponse or readMetadata. Those methods fill one shared
 * Transaction per id, taken from a map. Request and response entries are parsed as raw HTTP
 * headers plus a body, with chunked bodies decoded. The XML metadata is parsed by SAX into the
 * FiddlerSession and FiddlerSessionTimers beans, whose timestamps, durations and flags are copied
 * onto the transaction, and transactions join the session only after the whole archive has been
 * read.
 */
package com.xk72.charles.export;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.repeat.FileCopier;
import com.app.proxy.ProxyEventStatus;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.util.Keep;
import com.xk72.util.KeepBeanProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Has no instance state; each importSession call builds its own id map, so separate calls share no
 * data.
 */
public final class SessionSazImporter implements SessionImporter {
	
	private static String archiveExtension = "saz";
	private static String sessionLabel = "Fiddler session";
	private final static Logger LOG = Logger.getLogger(SessionSazImporter.class.getName());
	
	/**
	 * Adds to the given session, or to a new one when it is null, and returns it. An IOException
	 * from opening the zip or from any entry aborts the import, and then no transactions are
	 * added, because adding happens only after the loop.
	 */
	@Override
	public final Session importSession(File file, Session session) throws IOException {
		if (session == null) {
			session = new Session();
		}
		// Matches names such as raw/12_c.txt and captures 12 as the id; names outside raw/ or
		// without a leading number are ignored. The suffix then picks the reader: _c.txt is the
		// request, _s.txt the response and _m.xml the metadata, and any other suffix is skipped.
		final Pattern pattern = Pattern.compile("^raw/([0-9]+)_.*");
		Matcher matcher;
		final Map<String, Transaction> map = new HashMap<String,Transaction>();
		String id;
		try (final ZipFile zipFile = new ZipFile(file)) {
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String name = entry.getName();
				if ((matcher = pattern.matcher(name)).matches()) {
					if ((id = matcher.group(1)) != null) {
						if (name.endsWith("_c.txt")) {
							this.readRequest(zipFile.getInputStream(entry), SessionSazImporter.getOrCreateTransaction(id, map));
						} else if (name.endsWith("_m.xml")) {
							InputStream ins = zipFile.getInputStream(entry);
							Transaction transaction = SessionSazImporter.getOrCreateTransaction(id, map);
							this.readMetadata(ins, transaction);
						} else if (name.endsWith("_s.txt")) {
							this.readResponse(zipFile.getInputStream(entry), SessionSazImporter.getOrCreateTransaction(id, map));
						}
					}
				}
			}
		}
		// Transactions are added in sorted string order of their ids, not in zip entry order. An
		// id with only some of its three entries still yields a transaction, with the missing
		// parts unset.
		List<String> ids = new ArrayList<>(map.keySet());
		Collections.sort(ids);
		for (String _id : ids) {
			session.addTransaction(map.get(_id));
		}
		return session;
	}

	/**
	 * Parses a raw HTTP response: first the header block, then the rest of the stream as the body,
	 * decoded from chunked framing when needed. The body and size are stored only when at least
	 * one byte was read, and the status is marked complete in every case.
	 */
	private boolean readResponse(final InputStream ins, final Transaction transaction) throws IOException {
		final ConnectionInput connectionInput = new ConnectionInput(ins);
		final HttpFields httpFields = connectionInput.readHeaders();
					
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// The headers must already be read here, because decodeChunkedBody checks
		// Transfer-Encoding and the body continues right after the headers on the same
		// ConnectionInput.
		try (final InputStream inputStream = SessionSazImporter.decodeChunkedBody(transaction, httpFields, connectionInput)) {
			FileCopier.copyStream(inputStream, byteArrayOutputStream);
		}
		
		transaction.setResponseHeader(httpFields);
		if (byteArrayOutputStream.size() > 0) {
			transaction.setResponseBody(byteArrayOutputStream.toByteArray());
			transaction.setResponseSize(byteArrayOutputStream.size());
		}
		transaction.setStatus(ProxyEventStatus.COMPLETE);
		return true;
	}
	
	/**
	 * Wraps the stream in a chunk decoder only when Transfer-Encoding is exactly chunked, ignoring
	 * case, so a value such as gzip, chunked is left undecoded. When it does wrap, it marks the
	 * transaction's body as decoded.
	 */
	private static InputStream decodeChunkedBody(Transaction transaction, HttpFields httpFields, InputStream inputStream) {
		String transferEncoding = httpFields.getField("Transfer-Encoding");
		if (transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked")) {
			inputStream = new ChunkedInputStream(inputStream);
			transaction.setResponseBodyDecoded(true);
		}
		return inputStream;
	}

	/**
	 * Parses one metadata entry with SAX, through FiddlerSessionHandler, into a FiddlerSession. It
	 * then copies the timers and flags onto the transaction and closes the stream.
	 */
	private void readMetadata(final InputStream ins, final Transaction transaction) throws IOException {
		final FiddlerSession fs = new FiddlerSession();
		try {
			final XMLReader xr = XMLReaderFactory.createXMLReader();
			// The metadata comes from an imported file, so external entities are not resolved
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final FiddlerSessionHandler handler = new FiddlerSessionHandler(this, fs);
			xr.setContentHandler(handler);
			xr.parse(new InputSource(ins));
		} catch (SAXException ex) {
			throw new IOException("Failed to parse metadata XML", ex);
		}
		// The dates are set in order, so the first one that fails to parse stops the rest,
		// including the three durations; a warning is logged and the flags are still applied. A
		// zero duration counts as not recorded and is stored as null.
		FiddlerSessionTimers sessionTimers = fs.getSessionTimers();
		try {
			transaction.setStartTime(parseFiddlerDate(sessionTimers.getClientBeginRequest()));
			transaction.setRequestBeginTime(parseFiddlerDate(sessionTimers.getClientBeginRequest()));
			transaction.setRequestCompleteTime(parseFiddlerDate(sessionTimers.getClientDoneRequest()));
			transaction.setResponseBeginTime(parseFiddlerDate(sessionTimers.getServerBeginResponse()));
			transaction.setEndTime(parseFiddlerDate(sessionTimers.getClientDoneResponse()));
			transaction.setDnsDuration(sessionTimers.getDnsTime() != 0 ? sessionTimers.getDnsTime() : null);
			transaction.setConnectDuration(sessionTimers.getTcpConnectTime() != 0 ? sessionTimers.getTcpConnectTime() : null);
			transaction.setSslDuration(sessionTimers.getHttpsHandshakeTime() != 0 ? sessionTimers.getHttpsHandshakeTime() : null);
		} catch (ParseException ex) {
			LOG.log(Level.WARNING, "SAZ: Failed to parse metadata date: " + ex, ex);
		}
		// Each flag is applied only when present. Port values must be plain integers or a
		// NumberFormatException escapes, and an address that cannot be resolved throws
		// UnknownHostException out of importSession.
		if (fs.getFlag("x-clientip") != null) {
			transaction.setClientAddress(InetAddress.getByName(fs.getFlag("x-clientip")));
		}
		if (fs.getFlag("x-clientport") != null) {
			transaction.setClientLocalPort(Integer.parseInt(fs.getFlag("x-clientport")));
		}
		if (fs.getFlag("x-hostip") != null) {
			transaction.setRemoteAddress(InetAddress.getByName(fs.getFlag("x-hostip")));
		}
		if (fs.getFlag("x-egressport") != null) {
			transaction.setRemoteLocalPort(Integer.parseInt(fs.getFlag("x-egressport")));
		}
		if (fs.getFlag("x-responsebodytransferlength") != null) {
			transaction.setResponseSize(SessionSazImporter.parseSize(fs.getFlag("x-responsebodytransferlength")));
		}
		transaction.setKeptAlive(fs.isPipeReused());
		// Notes hold only the client process line, and trim drops its trailing newline before the
		// notes are stored.
		final StringBuilder sb = new StringBuilder();
		if (fs.getFlag("x-processinfo") != null) {
			sb.append("Client Process: " + fs.getFlag("x-processinfo") + "\n");
		}
		if (sb.length() > 0) {
			transaction.setNotes(sb.toString().trim());
		}
		ins.close();
	}

	
	/**
	 * Strips thousands separators before parsing, so 1,234 becomes 1234; any other non-digit text
	 * throws NumberFormatException.
	 */
	private static long parseSize(final String s) {
		return Long.parseLong(s.replace(",", ""));
	}
	
	/**
	 * Converts a timestamp string to a Date, or returns null when the input is null or equals the
	 * placeholder checked below. The fraction is cut to at most three digits and the colon is
	 * removed from the zone offset so that the SSS and Z fields accept it: .1234567+01:00 becomes
	 * .123+0100. A value with no fraction or no offset still throws ParseException.
	 */
	private static Date parseFiddlerDate(String s) throws ParseException {
		if (s == null) {
			return null;
		}
		String normalized = s.replaceFirst("(\\.[0-9]{1,3})[0-9]*", "$1").replaceFirst("((\\+|-)[0-9]+):([0-9]+)", "$1$3");
		// Don't parse null dates
		if (normalized.equals("0001-01-01T00:00:00")) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		return sdf.parse(normalized);
	}
	
	
	/**
	 * Parses a raw HTTP request: the headers, then the remaining bytes as the body, then the
	 * method, version and target. A CONNECT target is split at the last colon, so host:443 gives
	 * host host, port 443 and protocol https. Any other target is parsed as a URL; when that URL
	 * is malformed, the code falls back to the Host header plus the raw target as the file, as
	 * with an origin-form path like /index.html.
	 */
	private boolean readRequest(final InputStream ins, final Transaction transaction) throws IOException {
		final ConnectionInput connectionInput = new ConnectionInput(ins);
		final HttpFields httpFields = connectionInput.readHeaders();
		
		transaction.setRequestHeader(httpFields);
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try (final InputStream inputStream = SessionSazImporter.decodeChunkedBody(transaction, httpFields, connectionInput)) {
			FileCopier.copyStream(inputStream, byteArrayOutputStream);
		}
		try {
			transaction.setMethod(httpFields.getRequestMethod());
			transaction.setProtocolVersion(httpFields.getRequestProtocolVersion());
			
			if ("CONNECT".equals(transaction.getMethod())) {
				String request = httpFields.getRequestString();
				int index = request.lastIndexOf(':');
				if (index == -1) {
					throw new ProxyException("CONNECT request didn't include a port: " + request);
				}
				String host = request.substring(0, index);
				int port = Integer.parseInt(request.substring(index + 1));
				
				transaction.setProtocol("https");
				transaction.setHost(host);
				transaction.setPort(port);
			} else {
				try {
					transaction.setURL(UrlUtil.parseUrl(httpFields.getRequestString()));
				} catch (MalformedURLException ex) {
					transaction.setHost(httpFields.getHost());
					transaction.setFile(httpFields.getRequestString());
				}
			}
		} catch (ProxyException e) {
			
		}
		// As with responses, an empty body leaves the request body and size unset.
		if (byteArrayOutputStream.size() > 0) {
			transaction.setRequestBody(byteArrayOutputStream.toByteArray());
			transaction.setRequestSize(byteArrayOutputStream.size());
		}
		return true;
	}
	
	/**
	 * Returns the one Transaction for an id, creating and registering it on first use. This way
	 * the request, response and metadata entries of an id fill the same object in whatever order
	 * the zip lists them.
	 */
	private static Transaction getOrCreateTransaction(final String id, final Map<String,Transaction> map) {
		Transaction transaction = map.get(id);
		if (transaction == null) {
			transaction = new Transaction();
			map.put(id, transaction);
		}
		return transaction;
	}

	/**
	 * Bean filled by FiddlerSessionHandler while the metadata is parsed; readMetadata reads its
	 * timers, its flags by name and the pipe-reuse value. A flag that was never set reads as null.
	 */
	@Keep
	@KeepBeanProperties
	public static class FiddlerSession {
		/**
		 * Keyed by flag name; setting the same name again replaces its earlier value.
		 */
		private final Map<String,String> flags = new HashMap<String, String>();
		private boolean pipeReused = false;
		private FiddlerSessionTimers sessionTimers;
	

		public FiddlerSession() {
		}

		public FiddlerSessionTimers getSessionTimers() {
			return this.sessionTimers;
		}

		public void setSessionTimers(FiddlerSessionTimers sessionTimers) {
			this.sessionTimers = sessionTimers;
		}

		public String getFlag(String flag) {
			return this.flags.get(flag);
		}

		public void setFlag(String flag, String value) {
			this.flags.put(flag, value);
		}

		public boolean isPipeReused() {
			return this.pipeReused;
		}

		/**
		 * Takes the raw text: only true, in any letter case, gives true, while null or any other
		 * text gives false.
		 */
		public void setPipeReused(String pipeReused) {
			this.pipeReused = Boolean.valueOf(pipeReused);
		}

		public String toString() {
			return "sessionTimers: " + this.sessionTimers + " flags: " + this.flags;
		}
	}

	/**
	 * Holds timer values as raw strings, left for parseFiddlerDate to convert, and durations as
	 * longs that stay zero when never set. readMetadata reads four of the timestamps and three of
	 * the durations.
	 */
	@Keep
	@KeepBeanProperties
	public static class FiddlerSessionTimers {
		private String serverGotRequest;
		private String clientConnected;
		private String clientBeginRequest;
		private String clientDoneRequest;
		private String serverConnected;
		private String fiddlerBeginRequest;
		private String serverBeginResponse;
		private String serverDoneResponse;
		private String clientBeginResponse;
		private String clientDoneResponse;
		private long gatewayTime;
		private long dnsTime;
		private long tcpConnectTime;
		private long httpsHandshakeTime;

		public FiddlerSessionTimers() {
		}

		public String getClientConnected() {
			return this.clientConnected;
		}

		public void setClientConnected(String clientConnected) {
			this.clientConnected = clientConnected;
		}

		public String getClientBeginRequest() {
			return this.clientBeginRequest;
		}

		public void setClientBeginRequest(String clientBeginRequest) {
			this.clientBeginRequest = clientBeginRequest;
		}

		public String getClientDoneRequest() {
			return this.clientDoneRequest;
		}

		public void setClientDoneRequest(String clientDoneRequest) {
			this.clientDoneRequest = clientDoneRequest;
		}

		public String getServerConnected() {
			return this.serverConnected;
		}

		public void setServerConnected(String serverConnected) {
			this.serverConnected = serverConnected;
		}

		public String getFiddlerBeginRequest() {
			return this.fiddlerBeginRequest;
		}

		public void setFiddlerBeginRequest(String fiddlerBeginRequest) {
			this.fiddlerBeginRequest = fiddlerBeginRequest;
		}

		public String getServerGotRequest() {
			return this.serverGotRequest;
		}

		public void setServerGotRequest(String serverGotRequest) {
			this.serverGotRequest = serverGotRequest;
		}

		public String getServerBeginResponse() {
			return this.serverBeginResponse;
		}

		public void setServerBeginResponse(String serverBeginResponse) {
			this.serverBeginResponse = serverBeginResponse;
		}

		public String getServerDoneResponse() {
			return this.serverDoneResponse;
		}

		public void setServerDoneResponse(String serverDoneResponse) {
			this.serverDoneResponse = serverDoneResponse;
		}

		public String getClientBeginResponse() {
			return this.clientBeginResponse;
		}

		public void setClientBeginResponse(String clientBeginResponse) {
			this.clientBeginResponse = clientBeginResponse;
		}

		public String getClientDoneResponse() {
			return this.clientDoneResponse;
		}

		public void setClientDoneResponse(String clientDoneResponse) {
			this.clientDoneResponse = clientDoneResponse;
		}

		public long getGatewayTime() {
			return this.gatewayTime;
		}

		public void setGatewayTime(long gatewayTime) {
			this.gatewayTime = gatewayTime;
		}

		public long getDnsTime() {
			return this.dnsTime;
		}

		public void setDnsTime(long dnsTime) {
			this.dnsTime = dnsTime;
		}

		public long getTcpConnectTime() {
			return this.tcpConnectTime;
		}

		public void setTcpConnectTime(long tcpConnectTime) {
			this.tcpConnectTime = tcpConnectTime;
		}

		public long getHttpsHandshakeTime() {
			return this.httpsHandshakeTime;
		}

		public void setHttpsHandshakeTime(long httpsHandshakeTime) {
			this.httpsHandshakeTime = httpsHandshakeTime;
		}

		public String toString() {
			return "clientConnected = " + this.clientConnected;
		}
	}
}
