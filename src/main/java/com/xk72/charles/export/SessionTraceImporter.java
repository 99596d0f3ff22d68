/*
 * Imports a line-based trace file into a Session, one Transaction per record. A leading header
 * section, ended by the first blank line, is checked only for HTTP-Trace-Version. After it, each
 * blank-line-separated record becomes a Transaction. Each line is either "Name: value" or
 * "Name:<<TERM", where raw bytes follow until a line equal to TERM. For every line, parseLine
 * fills the shared headerName, headerValue and blockBody fields, and applyFieldToTransaction then
 * reads them, so the two must run in that order for each line.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.app.proxy.ProxyEventStatus;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.io.ConnectionInput;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SessionTraceImporter implements SessionImporter {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.export.SessionTraceImporter");

	/**
	 * Imports a fixed file path and discards the resulting session.
	 */
	public static void main(String[] args) throws IOException {
		File testFile = new File("/Users/user/export5.trace");
		SessionTraceImporter importer = new SessionTraceImporter();
		importer.importSession(testFile, null);
	}
	
	/**
	 * Scratch space reused for every block read; its size matches the 8192 passed to readBlock.
	 */
	private final byte buffer[] = new byte[8192];
	private String headerName;
	private String headerValue;
	private byte blockBody[];
	private ConnectionInput lineReader;
	/**
	 * Counts only lines handed to the main loop, so lines consumed inside a block are not included
	 * in this count.
	 */
	private int lineNumber;

	@Override
	public final Session importSession(File file, Session session) throws IOException {
		FileInputStream in = new FileInputStream(file);
		lineReader = new ConnectionInput(new BufferedInputStream(in));
		lineNumber = 1;
		
		// Transactions are collected here and added to the session only after the whole file
		// parses, so a failure part-way leaves a caller's session unchanged.
		List<Transaction> transactions = new ArrayList<Transaction>();
		
		// True while reading the leading file header section, which ends at the first blank line
		boolean firstLine = true;
		Transaction transaction = null;
		try {
		for (String line = lineReader.readLine(); line != null; line = lineReader.readLine()) {
			parseLine(line);
			
			if (headerName != null) {
				if (firstLine) {
					if (headerName.equals("HTTP-Trace-Version")) {
						if (headerValue != null) {
							// The check compares strings, not numbers: "0.9" and "1.0" pass, while
							// "1.1" is rejected.
							if (headerValue.compareTo("1.0") <= 0) {
								// Version ok
							} else {
								// Version not ok
								throw new IOException("Unsupported version: " + headerValue);
							}
						} else {
							throw new IOException("Invalid version header");
						}
					}
				} else {
					// The transaction is created on the first field after a blank line, so several
					// blank lines in a row add no empty transactions.
					if (transaction == null) {
						transaction = new Transaction();
						transaction.setStatus(ProxyEventStatus.COMPLETE);
						transactions.add(transaction);
					}
					
					try {
						applyFieldToTransaction(transaction);
					} catch (ParseException e) {
						throw new IOException("Failed to parse value on line " + lineNumber + ": " + line, e);
					}
				}
			} else if (firstLine) {
				// Other header-section fields are ignored, and this first blank line switches the
				// loop to record mode.
				firstLine = false;
			} else {
				// A later blank line closes the current record, and the next field starts a new
				// one.
				transaction = null;
			}
			
			lineNumber++;
		}
		} finally {
			// Runs on both normal and failed reads, so the file is closed either way.
			in.close();
		}
		
		// With no session given, a new one is created; otherwise transactions are appended to the
		// given session.
		if (session == null) {
			session = new Session();
		}
		
		for (Transaction t : transactions) {
			session.addTransaction(t);
		}
		
		return session;
	}
	
	/**
	 * Maps one parsed field onto the transaction by exact, case-sensitive name; the caller wraps
	 * ParseException from timestamp parsing with the line number and text.
	 */
	private void applyFieldToTransaction(Transaction transaction) throws UnknownHostException, ParseException {
		if (headerName.equals("Method"))  {
			transaction.setMethod(headerValue);
		} else if (headerName.equals("Protocol-Version")) {
			transaction.setProtocolVersion(headerValue);
		} else if (headerName.equals("Protocol")) {
			transaction.setProtocol(headerValue);
		} else if (headerName.equals("Host")) {
			transaction.setHost(headerValue);
		} else if (headerName.equals("Port")) {
			transaction.setPort(Integer.parseInt(headerValue));
		} else if (headerName.equals("File")) {
			transaction.setFile(headerValue);
		} else if (headerName.equals("Remote-Address")) {
			transaction.setRemoteAddress(InetAddress.getByName(headerValue));
		} else if (headerName.equals("Client-Address")) {
			transaction.setClientAddress(InetAddress.getByName(headerValue));
		} else if (headerName.equals("Start-Time")) {
			transaction.setStartTime(DateFormats.parseTimestamp(headerValue));
		} else if (headerName.equals("DNS-Duration")) {
			transaction.setDnsDuration(Long.parseLong(headerValue));
		} else if (headerName.equals("Connect-Duration")) {
			transaction.setConnectDuration(Long.parseLong(headerValue));
		} else if (headerName.equals("Request-Begin-Time")) {
			transaction.setRequestBeginTime(DateFormats.parseTimestamp(headerValue));
		} else if (headerName.equals("Request-Time")) {
			transaction.setRequestCompleteTime(DateFormats.parseTimestamp(headerValue));
		} else if (headerName.equals("Response-Time")) {
			transaction.setResponseBeginTime(DateFormats.parseTimestamp(headerValue));
		} else if (headerName.equals("End-Time")) {
			transaction.setEndTime(DateFormats.parseTimestamp(headerValue));
		} else if (headerName.equals("Request-Header-Size")) {
			transaction.setRequestHeaderSize(Integer.parseInt(headerValue));
		} else if (headerName.equals("Response-Header-Size")) {
			transaction.setResponseHeaderSize(Integer.parseInt(headerValue));
		} else if (headerName.equals("Request-Body-Size")) {
			transaction.setRequestSize(Integer.parseInt(headerValue));
		} else if (headerName.equals("Response-Body-Size")) {
			transaction.setResponseSize(Integer.parseInt(headerValue));
		} else if (headerName.equals("Exception")) {
			transaction.setException(createException(headerValue));
			// Overrides the COMPLETE status set when the transaction was created.
			transaction.setStatus(ProxyEventStatus.EXCEPTION);
		} else if (headerName.equals("Request-Body-Decoded")) {
			transaction.setRequestBodyDecoded(Boolean.valueOf(headerValue));
		} else if (headerName.equals("Response-Body-Decoded")) {
			transaction.setResponseBodyDecoded(Boolean.valueOf(headerValue));
		} else if (headerName.equals("Request-Header")) {
			// Header parsing depends on the protocol version already set, so Protocol-Version must
			// come earlier in the record for HTTP/2 headers to be read as Http2Fields.
			transaction.setRequestHeader(parseHeaders(blockBody, transaction.getProtocolVersion()));
		} else if (headerName.equals("Response-Header")) {
			transaction.setResponseHeader(parseHeaders(blockBody, transaction.getProtocolVersion()));
		} else if (headerName.equals("Request-Body")) {
			transaction.setRequestBody(blockBody);
		} else if (headerName.equals("Response-Body")) {
			transaction.setResponseBody(blockBody);
		} else {
			// Unknown fields are logged and skipped rather than aborting the import.
			logger.warning("Unrecognized field: " + headerName);
		}
	}
	
	/**
	 * Sets headerName to null for a blank line; otherwise sets the name plus either headerValue or
	 * blockBody, clearing the other. A missing colon gives index -1, and substring then throws,
	 * which is reported as a malformed line.
	 */
	private void parseLine(String line) throws IOException {
		line = ConnectionInput.decode(line, "UTF-8");
		
		if (line.length() > 0) {
			int index = line.indexOf(':');

			try {
				headerName = line.substring(0, index);

				// Example: "Port: 8080" gives name "Port" and value "8080".
				if ((line.charAt(index + 1) == ' ')) {
					headerValue = line.substring(index + 2);
					blockBody = null;
				} else if ((line.charAt(index + 1) == '<') && (line.charAt(index + 2) == '<')) {
					String term = line.substring(index + 3);
					
					// Block that extends until term
					// Keep reading lineReader until we find the terminator
					byte terminator[] = ConnectionInput.toBytes(term);
					
					headerValue = null;
					ByteArrayOutputStream os = new ByteArrayOutputStream(8192);
					// Each chunk from readBlock is tested; the first chunk starting with the
					// terminator is pushed back with unread, so readLine below reads it as the
					// closing line.
					for (int c = lineReader.readBlock(buffer, 0, 8192); c != -1; c = lineReader.readBlock(buffer, 0, 8192)) {
						if (bufferStartsWith(buffer, 0, c, terminator, 0, terminator.length)) {
							lineReader.unread(buffer, 0, c);
							break;
						} else {
							os.write(buffer, 0, c);
						}
					}
					blockBody = os.toByteArray();
					// The exporter ends the data with a line break of its own so the terminator
					// starts a line; that line break is not part of the block.
					int end = blockBody.length;
					// Example: a block read as "abc\r\n" or "abc\n" becomes "abc".
					if (end > 0 && blockBody[end - 1] == '\n') {
						end--;
						if (end > 0 && blockBody[end - 1] == '\r') {
							end--;
						}
						blockBody = java.util.Arrays.copyOf(blockBody, end);
					}

					line = lineReader.readLine();
					// The closing line, after trimming, must equal the terminator exactly;
					// reaching end of file first also fails here.
					if (line == null || !line.trim().equals(term)) {
						throw new IOException("Block incorrectly terminated at line " + lineNumber + ": " + line);
					}
				} else {
					throw new IOException("Malformed line near " + lineNumber + ": " + line);
				}
			} catch (StringIndexOutOfBoundsException e) {
				throw new IOException("Malformed line near " + lineNumber + ": " + line);
			} catch (NumberFormatException e) {
				throw new IOException("Malformed line near " + lineNumber + ": " + line);
			}
		} else {
			// End of section
			headerName = null;
		}
	}
	
	/**
	 * Returns false when fewer bytes are available than the search needs; otherwise compares the
	 * first searchLength bytes of both arrays from index zero.
	 */
	private static boolean bufferStartsWith(byte[] buffer, int bufferOffset, int bufferLength, byte[] search, int searchOffset, int searchLength) {
		if (bufferLength < searchLength)
			return false;
		
		for (int i = 0; i < searchLength; i++) {
			if (buffer[i + 0] != search[i + 0]) {
				return false;
			}
		}
		
		return true;
	}
	
	private static final Class<?> STRING_ARG_TYPES[] = { String.class };
	
	/**
	 * Re-reads the block bytes as a header section, using Http2Fields only when the version string
	 * is exactly "HTTP/2.0".
	 */
	private static HttpFields parseHeaders(byte data[], String protocolVersion) {
		ConnectionInput lr = new ConnectionInput(new ByteArrayInputStream(data));
		HttpFields header;
		if ("HTTP/2.0".equals(protocolVersion)) {
			header = new Http2Fields();
		} else {
			header = new HttpFields();
		}
		header.read(lr);
		return header;
	}
	
	/**
	 * Expects "ClassName: message". For example, "java.net.SocketTimeoutException: Read timed out"
	 * builds that class with the message, while "java.io.IOException: " with nothing after the
	 * colon uses the no-argument constructor. A missing ": ", a class that is not an Exception, or
	 * any reflection failure falls back to a ProxyException holding the whole text.
	 */
	private static Exception createException(String data) {
		int index = data.indexOf(": ");
		
		try {
			if (index != -1) {
				String className = data.substring(0, index);
				// Passing false loads the class without running its static initialisers.
				Class<?> exceptionClass = Class.forName(className, false, SessionTraceImporter.class.getClassLoader());
				// Only instantiate classes that really are exceptions
				if (Exception.class.isAssignableFrom(exceptionClass)) {
					if (index + 2 < data.length()) {
						String msg = data.substring(index + 2);
						Constructor<?> constructor = exceptionClass.getConstructor(STRING_ARG_TYPES);
						return (Exception)constructor.newInstance(msg);
					} else {
						return (Exception)exceptionClass.newInstance();
					}
				}
			}
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (java.lang.IllegalArgumentException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {  
		} catch (java.lang.reflect.InvocationTargetException e) {
		}
		
		return new ProxyException(data);
	}
	
}
