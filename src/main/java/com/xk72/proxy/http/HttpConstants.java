/*
 * Shared names for HTTP header fields, header values, request methods, URL schemes and status
 * codes. Classes implement this interface or refer to its fields so that strings and numbers are
 * spelled the same way throughout the proxy package.
 */
package com.xk72.proxy.http;

public interface HttpConstants {
	public static final String AUTHORIZATION = "Authorization";

	public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
	public static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";
	public static final String WWW_AUTHENTICATE = "WWW-Authenticate";

	/**
	 * KEEP_ALIVE and CLOSE are values of the Connection and Proxy-Connection headers. The header
	 * names themselves follow them.
	 */
	public static final String KEEP_ALIVE = "Keep-alive";
	public static final String CLOSE = "Close";
	public static final String PROXY_CONNECTION = "Proxy-Connection";
	public static final String CONNECTION = "Connection";
	public static final String CONTENT_ENCODING = "Content-Encoding";

	public static final String METHOD_OPTIONS = "OPTIONS";
	public static final String METHOD_GET = "GET";
	public static final String METHOD_HEAD = "HEAD";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_TRACE = "TRACE";
	public static final String METHOD_CONNECT = "CONNECT";

	/**
	 * Value of the Transfer-Encoding header for a chunked body.
	 */
	public static final String CHUNKED = "chunked";

	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String TRANSFER_ENCODING = "Transfer-Encoding";
	public static final String ACCEPT_ENCODING = "Accept-Encoding";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String HOST = "Host";
	public static final String USER_AGENT = "User-Agent";

	/**
	 * The ws and wss schemes sit beside http and https.
	 */
	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_HTTPS = "https";
	public static final String SCHEME_WS = "ws";
	public static final String SCHEME_WSS = "wss";

	/**
	 * 407 is the status an upstream proxy returns together with a Proxy-Authenticate challenge.
	 */
	public static final int HTTP_PROXY_AUTH_REQUIRED = 407;

	/**
	 * Numeric HTTP status codes for success, no-body responses, interim responses and protocol
	 * upgrades. 204, 205 and 304 responses carry no body.
	 */
	public static final int HTTP_OK = 200;
	public static final int HTTP_NOT_MODIFIED = 304;
	public static final int HTTP_NO_CONTENT = 204;
	public static final int HTTP_RESET_CONTENT = 205;
	public static final int HTTP_CONTINUE = 100;
	public static final int HTTP_SWITCHING_PROTOCOLS = 101;
	public static final String LOCATION = "Location";
}
