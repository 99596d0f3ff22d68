/*
 * Pairs a body's bytes with a flag telling whether they are in encoded form; it also carries, as
 * private static strings, the same trace-file key names and version value held by TraceFileKeys.
 */
package com.xk72.charles.export;

public class EncodedBody
{
	/**
	 * True when bytes hold the body in encoded form; false after the no-argument constructor.
	 */
	boolean encoded;
	/**
	 * Stored as the very array passed in, with no copy; null after the no-argument constructor.
	 */
	byte[] bytes;
	private static String generatorKey = "Generator";
	private static String versionValue = "1.0";
	private static String traceVersionKey = "HTTP-Trace-Version";
	private static String responseBodyKey = "Response-Body";
	private static String requestBodyKey = "Request-Body";
	private static String responseHeaderKey = "Response-Header";
	private static String requestHeaderKey = "Request-Header";
	private static String responseBodyDecodedKey = "Response-Body-Decoded";
	private static String requestBodyDecodedKey = "Request-Body-Decoded";
	private static String exceptionKey = "Exception";
	private static String responseBodySizeKey = "Response-Body-Size";
	private static String requestBodySizeKey = "Request-Body-Size";
	private static String responseHeaderSizeKey = "Response-Header-Size";
	private static String requestHeaderSizeKey = "Request-Header-Size";
	private static String endTimeKey = "End-Time";
	private static String dnsDurationKey = "DNS-Duration";
	private static String connectDurationKey = "Connect-Duration";
	private static String requestBeginTimeKey = "Request-Begin-Time";
	private static String requestTimeKey = "Request-Time";
	private static String responseTimeKey = "Response-Time";
	private static String startTimeKey = "Start-Time";
	private static String clientAddressKey = "Client-Address";
	private static String remoteAddressKey = "Remote-Address";
	private static String fileKey = "File";
	private static String portKey = "Port";
	private static String hostKey = "Host";
	private static String protocolKey = "Protocol";
	private static String protocolVersionKey = "Protocol-Version";
	private static String methodKey = "Method";

	public EncodedBody(byte[] bytes, boolean encoded)
	{
		this.bytes = bytes;
		this.encoded = encoded;
	}

	public EncodedBody()
	{
	}
}
