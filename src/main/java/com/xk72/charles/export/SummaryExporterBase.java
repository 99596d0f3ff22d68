/*
 * Serializes a TransactionCollection as an indented XML document. writeToStream sorts the
 * transactions, builds an XMLPrintWriter over a UTF-8 PrintWriter, and then emits the header, one
 * transaction element per entry, and the footer. writeTransaction writes timing and size
 * attributes, optional ssl and alpn children, and then request and response elements, each of
 * which goes through writeHeaders and writeBody. The writer lives in a field that each
 * writeToStream call replaces, so the private helpers work only while writeToStream is running.
 * writeBody is protected so subclasses can change or drop body output.
 */
package com.xk72.charles.export;

import com.app.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.charles.model.TransactionTimings;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;
import com.xk72.charles.model.TransactionComparator;
import com.xk72.lib.XMLPrintWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

public class SummaryExporterBase extends ExporterBase {

	private static String extension = "chlsx";
	private static String xmlExtension = "xml";
	private static String displayName = "XML Session File";

	/**
	 * Assigned at the start of each writeToStream call and read by every helper; it is null until
	 * the first call.
	 */
	private XMLPrintWriter writer;

	@Override
	public final String getFormatName() {
		return extension;
	}

	@Override
	public String getDescription() {
		return displayName;
	}

	@Override
	public final void writeToStream(TransactionCollection transactions, OutputStream outputStream) throws IOException {
		// The encoding is fixed at UTF-8 to match the encoding that writeHeader names in the XML
		// declaration.
		final PrintWriter out = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		final List txlist = transactions.getTransactions();
		// Sorting with TransactionComparator fixes the order of the transaction elements in the
		// output.
		Collections.sort(txlist, new TransactionComparator());

		this.writer = new XMLPrintWriter(out);
		this.writer.setIndenting(true);
		this.writer.setLineBreaks(true);

		writeHeader();
		for (final Object aTxlist : txlist) {
			final Transaction tx = (Transaction) aTxlist;
			writeTransaction(tx);
		}
		writeFooter();
		this.writer.endDocument();
		// PrintWriter swallows IOExceptions, so checkError, which also flushes, is the only way a
		// failed write surfaces to the caller.
		if (out.checkError()) {
			throw new IOException("Error writing XML session to stream");
		}
	}

	/**
	 * Opens the root element and leaves it open until writeFooter, so every transaction element is
	 * nested inside it.
	 */
	private void writeHeader() {
		this.writer.writeXmlDeclaration(null, "UTF-8");
		this.writer.writeDocType("charles-session", null, "https://www.vendor.example/dtd/session-1_1.dtd", null);
		this.writer.startElement("charles-session");
	}

	/**
	 * Closes the root element, which works only if every transaction element before it closed all
	 * the elements it opened.
	 */
	private void writeFooter() {
		this.writer.endElement();
	}

	private void writeTransaction(final Transaction transaction) {
		this.writer.startElement("transaction");
		// Missing values are passed as null rather than as placeholder text, so XMLPrintWriter
		// decides how they appear.
		this.writer.writeAttribute("status", transaction.getStatus() != null ? transaction.getStatus().name() : null);
		this.writer.writeAttribute("method", transaction.getMethod());
		this.writer.writeAttribute("protocolVersion", transaction.getProtocolVersion());
		this.writer.writeAttribute("protocol", transaction.getProtocol());
		this.writer.writeAttribute("host", transaction.getHost());
		// A port of -1 counts as unset and is passed as null, while actualPort is always written
		// as a number.
		this.writer.writeAttribute("port", transaction.getPort() != -1 ? Integer.toString(transaction.getPort()) : null);
		this.writer.writeAttribute("actualPort", Integer.toString(transaction.getActualPort()));
		this.writer.writeAttribute("path", transaction.getPath());
		this.writer.writeAttribute("query", transaction.getQuery());
		this.writer.writeAttribute("remoteAddress", formatAddress(transaction.getRemoteAddress()));
		this.writer.writeAttribute("clientAddress", formatAddress(transaction.getClientAddress()));
		this.writer.writeAttribute("startTime", formatDate(transaction.getStartTime()));
		// Each timestamp is written twice, once through formatDate and once as epoch milliseconds.
		this.writer.writeAttribute("startTimeMillis", formatEpochMillis(transaction.getStartTime()));
		this.writer.writeAttribute("requestBeginTime", formatDate(transaction.getRequestBeginTime()));
		this.writer.writeAttribute("requestBeginTimeMillis", formatEpochMillis(transaction.getRequestBeginTime()));
		this.writer.writeAttribute("requestTime", formatDate(transaction.getRequestCompleteTime()));
		this.writer.writeAttribute("requestTimeMillis", formatEpochMillis(transaction.getRequestCompleteTime()));
		this.writer.writeAttribute("responseTime", formatDate(transaction.getResponseBeginTime()));
		this.writer.writeAttribute("responseTimeMillis", formatEpochMillis(transaction.getResponseBeginTime()));
		this.writer.writeAttribute("endTime", formatDate(transaction.getEndTime()));
		this.writer.writeAttribute("endTimeMillis", formatEpochMillis(transaction.getEndTime()));
		// The attribute names do not match the TransactionTimings methods: responseDuration takes
		// getDownloadDuration, and latency takes getResponseDuration.
		this.writer.writeAttribute("duration", formatLong(TransactionTimings.getTotalDuration(transaction, null)));
		this.writer.writeAttribute("dnsDuration", formatLong(transaction.getDnsDuration()));
		this.writer.writeAttribute("connectDuration", formatLong(transaction.getConnectDuration()));
		this.writer.writeAttribute("sslDuration", formatLong(transaction.getSslDuration()));
		this.writer.writeAttribute("requestDuration", formatLong(TransactionTimings.getRequestDuration(transaction, null)));
		this.writer.writeAttribute("responseDuration", formatLong(TransactionTimings.getDownloadDuration(transaction, null)));
		this.writer.writeAttribute("latency", formatLong(TransactionTimings.getResponseDuration(transaction, null)));
		this.writer.writeAttribute("overallSpeed", formatLongValue(TransactionTimings.getTotalBytesPerSecond(transaction, null)));
		this.writer.writeAttribute("requestSpeed", formatLongValue(TransactionTimings.getRequestBytesPerSecond(transaction, null)));
		this.writer.writeAttribute("responseSpeed", formatLongValue(TransactionTimings.getResponseBytesPerSecond(transaction, null)));
		this.writer.writeAttribute("totalSize", Long.toString(transaction.getTotalSize()));
		// The ssl element appears only when a protocol is known, and cipherSuite is added to it
		// only when that value is also present.
		if (transaction.getSslProtocol() != null){
			this.writer.startElement("ssl");
			this.writer.writeAttribute("protocol", transaction.getSslProtocol());
			if (transaction.getCipherSuite() != null){
				this.writer.writeAttribute("cipherSuite", transaction.getCipherSuite());
			}
			this.writer.endElement();
		}
		if (transaction.getAlpnProtocol() != null){
			this.writer.startElement("alpn");
			this.writer.writeAttribute("protocol", transaction.getAlpnProtocol());
			this.writer.endElement();
		}
		// The request element records the header size and body size as attributes before it writes
		// the headers and body children.
		this.writer.startElement("request");
		this.writer.writeAttribute("headers", Integer.toString(transaction.getRequestHeaderSize()));
		this.writer.writeAttribute("body", Long.toString(transaction.getRequestSize()));
		final Fields requestHeader = transaction.getRequestHeader();
		final String mimeTypeRequest = BodyDecoder.getMimeType(requestHeader);
		this.writer.writeAttribute("mime-type", mimeTypeRequest);
		// The charset read from the headers is also passed to writeBody, which uses it to turn the
		// body bytes into text.
		final String charsetRequest = BodyDecoder.getHeaderCharset(requestHeader);
		this.writer.writeAttribute("charset", charsetRequest);
		this.writer.writeAttribute("contentEncoding", transaction.getRequestContentEncoding());
		writeHeaders(requestHeader);
		// Decoding is tried only for encoded bodies. On an IOException the raw bytes are written
		// instead and decoded stays false, so that body element carries no decoded attribute.
		if (transaction.isRequestBodyEncoded()){
			byte[] decodedRequestBody;
			boolean decoded;
			try {
				decodedRequestBody = transaction.getDecodedRequestBody();
				decoded = true;
			} catch (final IOException e) {
				// fall back to the raw body when it cannot be decoded
				decodedRequestBody = transaction.getRequestBody();
				decoded = false;
			}
			writeBody(decodedRequestBody, charsetRequest, decoded);
		}else{
			writeBody(transaction.getRequestBody(), charsetRequest, false);
		}
		this.writer.endElement();
		this.writer.startElement("response");
		// A status of 0 counts as no response status, and the attribute is then left out entirely.
		if (transaction.getResponseStatus() != 0) {
			this.writer.writeAttribute("status", Integer.toString(transaction.getResponseStatus()));
		}
		this.writer.writeAttribute("headers", Integer.toString(transaction.getResponseHeaderSize()));
		this.writer.writeAttribute("body", Long.toString(transaction.getResponseSize()));
		final Fields responseHeader = transaction.getResponseHeader();
		final String mimeTypeResponse = BodyDecoder.getMimeType(responseHeader);
		this.writer.writeAttribute("mime-type", mimeTypeResponse);
		final String charsetResponse = BodyDecoder.getHeaderCharset(responseHeader);
		this.writer.writeAttribute("charset", charsetResponse);
		this.writer.writeAttribute("contentEncoding", transaction.getResponseContentEncoding());
		writeHeaders(responseHeader);
		if (transaction.isResponseBodyEncoded()){
			byte[] decodedResponseBody;
			boolean decoded;
			try {
				decodedResponseBody = transaction.getDecodedResponseBody();
				decoded = true;
			} catch (final IOException e) {
				// fall back to the raw body when it cannot be decoded
				decodedResponseBody = transaction.getResponseBody();
				decoded = false;
			}
			writeBody(decodedResponseBody, charsetResponse, decoded);
		}else{
			writeBody(transaction.getResponseBody(), charsetResponse, false);
		}
		this.writer.endElement();
		// This second endElement closes the transaction element opened at the top of the method.
		this.writer.endElement();
	}

	/**
	 * Null headers produce no headers element at all, not an empty one.
	 */
	private void writeHeaders(final Fields headers) {
		if (headers == null) {
			return;
		}
		this.writer.startElement("headers");
		// Only HttpFields that are not Http2Fields get a first-line element; other header sets go
		// straight to the header list.
		if (headers instanceof HttpFields && !(headers instanceof Http2Fields)) {
			this.writer.startElement("first-line");
			this.writer.writeContent(((HttpFields) headers).getFirstLine());
			this.writer.endElement();
		}
		final int fieldCount = headers.getFieldCount();
		// Fields are written in index order, and repeated names stay as separate header elements.
		for (int i = 0; i < fieldCount; i++) {
			final String name = headers.getFieldName(i);
			final String value = headers.getFieldValue(i);
			this.writer.startElement("header");
			this.writer.startElement("name");
			this.writer.writeText(name);
			this.writer.endElement();
			this.writer.startElement("value");
			this.writer.writeText(value);
			this.writer.endElement();
			this.writer.endElement();
		}
		this.writer.endElement();
	}

	/**
	 * A null body writes nothing. Otherwise the bytes are decoded with the given charset, and when
	 * hasInvalidXmlChar flags the resulting text, the original bytes are written as base64 under
	 * encoding="base64" instead.
	 */
	protected void writeBody(final byte[] body, final String charset, final boolean decoded) {
		if( body == null ){
			return;
		}
		this.writer.startElement("body");
		final String bodyString = BodyDecoder.decodeWithCharset(charset, body);
		if (decoded){
			// The decoded attribute is written only when it is true; a false value leaves it out
			// rather than writing "false".
			this.writer.writeAttribute("decoded", Boolean.toString(decoded));
		}
		if (!hasInvalidXmlChar(bodyString)) {
			this.writer.writeContent(bodyString);
		}else{
			// Attributes are written before any content, so encoding goes first. The base64
			// encodes the original bytes, not the charset-decoded string.
			this.writer.writeAttribute("encoding", "base64");
			this.writer.writeBase64(body);
		}
		this.writer.endElement();
	}

}
