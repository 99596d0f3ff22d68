/*
 * Groups compile-time int and String constants in one interface: AMF0 and AMF3 type marker
 * numbers, two AMF content-type strings, HTTP header and method names, URI scheme names, HTTP
 * status codes, a few network sizes and a long run of integers named after their own values. It
 * declares no methods, so a class that implements it only gains these names unqualified. Every
 * field is implicitly public static final, and each initializer is a constant expression, so the
 * compiler copies each value into the code that uses it. Changing a value here has no effect on
 * already compiled users until they are rebuilt.
 */
package com.evtavia.amf;

public interface AuthScheme {
	/**
	 * AMF0 type marker numbers. They are numbered separately from the AMF3 markers below, so the
	 * same number means different types in the two sets; for example, 2 is string here but false
	 * in AMF3. A reader must know which encoding it is in before it compares a marker.
	 */
	public static final int AMF0_NUMBER_MARKER = 0;
	public static final int AMF0_BOOLEAN_MARKER = 1;
	public static final int AMF0_STRING_MARKER = 2;
	public static final int AMF0_OBJECT_MARKER = 3;
	public static final int AMF0_NULL_MARKER = 5;
	public static final int AMF0_UNDEFINED_MARKER = 6;
	public static final int AMF0_REFERENCE_MARKER = 7;
	public static final int AMF0_ECMA_ARRAY_MARKER = 8;
	public static final int AMF0_OBJECT_END_MARKER = 9;
	public static final int AMF0_STRICT_ARRAY_MARKER = 10;
	public static final int AMF0_DATE_MARKER = 11;
	public static final int AMF0_UNSUPPORTED_MARKER = 13;
	public static final int AMF0_XML_MARKER = 15;
	public static final int AMF0_TYPED_OBJECT_MARKER = 16;
	/**
	 * Content-type string for AMF payloads; AMF3_MIME_TYPE below is a separate value for AMF3
	 * objects.
	 */
	public static final String AMF_MIME_TYPE = 
		"application/x-amf";
	
	/**
	 * Largest AMF3 integer, 0xfffffff = 268435455 = 2^28 - 1.
	 */
	public static final int AMF3_INT_MAX = 0xfffffff;
	/**
	 * As an int, 0xf0000000 is -268435456 = -2^28. Together with AMF3_INT_MAX, it bounds a 29-bit
	 * signed range.
	 */
	public static final int AMF3_INT_MIN = 0xf0000000;
	/**
	 * In an AMF0 stream, this marker is followed by a value encoded in AMF3. Its number, 17, does
	 * not collide with any AMF0 marker above.
	 */
	public static final int AMF0_AVMPLUS_MARKER = 17;
	/**
	 * AMF3 type marker numbers, compared against the marker byte that precedes each AMF3 value.
	 */
	public static final int AMF3_UNDEFINED_MARKER = 0;
	public static final int AMF3_NULL_MARKER = 1;
	public static final int AMF3_FALSE_MARKER = 2;
	public static final int AMF3_TRUE_MARKER = 3;
	public static final int AMF3_INTEGER_MARKER = 4;
	public static final int AMF3_DOUBLE_MARKER = 5;
	public static final int AMF3_STRING_MARKER = 6;
	public static final int AMF3_XML_DOC_MARKER = 7;
	public static final int AMF3_DATE_MARKER = 8;
	public static final int AMF3_ARRAY_MARKER = 9;
	public static final int AMF3_OBJECT_MARKER = 10;
	public static final int AMF3_XML_MARKER = 11;
	public static final int AMF3_BYTE_ARRAY_MARKER = 12;
	public static final String AMF3_MIME_TYPE = 
		"application/x-amf3-object";

	/**
	 * HTTP header field names. HTTP matches header names without regard to case, so compare them
	 * with equalsIgnoreCase rather than equals.
	 */
	public static final String 	HEADER_AUTHORIZATION = 
		"Authorization";
	public static final String 	HEADER_PROXY_AUTHORIZATION = 
		"Proxy-Authorization";
	public static final String 	HEADER_PROXY_AUTHENTICATE = 
		"Proxy-Authenticate";
	public static final String 	HEADER_WWW_AUTHENTICATE = 
		"WWW-Authenticate";
	public static final String 	HEADER_KEEP_ALIVE = 
		"Keep-alive";
	/**
	 * Header values rather than names: Close is used with the connection headers and chunked with
	 * Transfer-Encoding.
	 */
	public static final String 	VALUE_CLOSE = 
		"Close";
	public static final String 	HEADER_PROXY_CONNECTION = 
		"Proxy-Connection";
	public static final String 	HEADER_CONNECTION = 
		"Connection";
	public static final String 	HEADER_CONTENT_ENCODING = 
		"Content-Encoding";
	/**
	 * HTTP request method names. These are case-sensitive in HTTP, so they must match exactly.
	 */
	public static final String 	METHOD_OPTIONS = 
		"OPTIONS";
	public static final String 	METHOD_GET = 
		"GET";
	public static final String 	METHOD_HEAD = 
		"HEAD";
	public static final String 	METHOD_POST = 
		"POST";
	public static final String 	METHOD_PUT = 
		"PUT";
	public static final String 	METHOD_DELETE = 
		"DELETE";
	public static final String 	METHOD_TRACE = 
		"TRACE";
	public static final String 	METHOD_CONNECT = 
		"CONNECT";
	public static final String 	VALUE_CHUNKED = 
		"chunked";
	public static final String 	HEADER_CONTENT_LENGTH = 
		"Content-Length";
	public static final String 	HEADER_TRANSFER_ENCODING = 
		"Transfer-Encoding";
	public static final String 	HEADER_ACCEPT_ENCODING = 
		"Accept-Encoding";
	public static final String 	HEADER_CONTENT_TYPE = 
		"Content-Type";
	public static final String 	HEADER_HOST = 
		"Host";
	public static final String 	HEADER_USER_AGENT = 
		"User-Agent";
	/**
	 * URI scheme names in lowercase; the ws and wss pair are the WebSocket forms of http and
	 * https.
	 */
	public static final String 	SCHEME_HTTP = 
		"http";
	public static final String 	SCHEME_HTTPS = 
		"https";
	public static final String 	SCHEME_WS = 
		"ws";
	public static final String 	SCHEME_WSS = 
		"wss";
	/**
	 * HTTP status codes, given as plain ints.
	 */
	public static final int 	STATUS_PROXY_AUTH_REQUIRED = 
		407;
	public static final int 	STATUS_OK = 
		200;
	public static final int 	STATUS_NOT_MODIFIED = 
		304;
	public static final int 	STATUS_NO_CONTENT = 
		204;
	public static final int 	STATUS_RESET_CONTENT = 
		205;
	/**
	 * The 1xx codes, 204 and 304 never carry a response body in HTTP, so code that reads a body
	 * should check for them first.
	 */
	public static final int 	STATUS_CONTINUE = 
		100;
	public static final int 	STATUS_SWITCHING_PROTOCOLS = 
		101;
	public static final String	HEADER_LOCATION = 
		"Location";

	
	public static final int 	VALUE_52 = 
		52;
	/**
	 * Network size values in bytes. TCP_MAX_WINDOW is exactly 20 times TCP_MSS (20 × 1448 =
	 * 28960), and TCP_SEGMENT_SIZE has the same value as TCP_MSS.
	 */
	public static final int 	ETHERNET_MTU = 
		1500;
	public static final int 	TCP_MSS = 
		1448;
	public static final int 	TCP_MAX_WINDOW = 
		28960;
	public static final int 	TCP_SEGMENT_SIZE = 
		1448;
	/**
	 * FLAG_ENABLED and FLAG_NONE are 1 and 0, and BYTE_BITS is 8.
	 */
	public static final int 	FLAG_ENABLED = 
		1;
	public static final int 	BYTE_BITS = 
		8;
	public static final int 	FLAG_NONE = 
		0;
	/**
	 * Integers named after their own values; the name carries no meaning beyond the number. Two
	 * constants with equal values cannot both be case labels in one switch, because Java rejects
	 * duplicate case labels.
	 */
	public static final int VALUE_1 = 1;
	public static final int VALUE_2 = 2;
	public static final int VALUE_4 = 4;
	public static final int VALUE_5 = 5;
	public static final int VALUE_6 = 6;
	public static final int VALUE_7 = 7;
	public static final int VALUE_8 = 8;
	public static final int VALUE_9 = 9;
	public static final int VALUE_10 = 10;
	public static final int VALUE_11 = 11;
	public static final int VALUE_12 = 12;
	public static final int VALUE_13 = 13;
	public static final int VALUE_14 = 14;
	public static final int VALUE_15 = 15;
	public static final int VALUE_17 = 17;
	public static final int VALUE_18 = 18;
	public static final int VALUE_19 = 19;
	public static final int VALUE_20 = 20;
	public static final int VALUE_21 = 21;
	public static final int VALUE_22 = 22;
	public static final int VALUE_23 = 23;
	public static final int VALUE_24 = 24;
	public static final int VALUE_26 = 26;
	public static final int VALUE_28 = 28;
	public static final int VALUE_32 = 32;
	public static final int VALUE_33 = 33;
	public static final int VALUE_34 = 34;
	public static final int VALUE_35 = 35;
	public static final int VALUE_36 = 36;
	public static final int VALUE_37 = 37;
	public static final int VALUE_39 = 39;
	public static final int VALUE_40 = 40;
	public static final int VALUE_41 = 41;
	public static final int VALUE_42 = 42;
	public static final int VALUE_43 = 43;
	public static final int VALUE_45 = 45;
	public static final int VALUE_46 = 46;
	public static final int VALUE_47 = 47;
	public static final int VALUE_48 = 48;
	public static final int VALUE_49 = 49;
	public static final int VALUE_50 = 50;
	public static final int VALUE_51 = 51;
	public static final int VALUE_60 = 60;
	public static final int VALUE_61 = 61;
	public static final int VALUE_75 = 75;

	public static final int VALUE_128 = 128;
	public static final int VALUE_0 = 0;
	public static final int VALUE_129 = 129;
	public static final int VALUE_131 = 131;
	/**
	 * Each _ALT constant repeats the value of the constant with the same base name; for example,
	 * VALUE_4_ALT and VALUE_4 are both 4. A comparison by value cannot tell them apart.
	 */
	public static final int VALUE_4_ALT = 4;
	public static final int VALUE_5_ALT = 5;
	public static final int VALUE_6_ALT = 6;
	public static final int VALUE_7_ALT = 7;
	public static final int VALUE_8_ALT = 8;
	public static final int VALUE_9_ALT = 9;
	public static final int VALUE_138 = 138;
	public static final int VALUE_139 = 139;
	public static final int VALUE_140 = 140;

	public static final int VALUE_10_ALT = 10;
	public static final int VALUE_11_ALT = 11;
	public static final int VALUE_12_ALT = 12;
	public static final int VALUE_13_ALT = 13;
	public static final int VALUE_14_ALT = 14;
	public static final int VALUE_15_ALT = 15;

	public static final int VALUE_16 = 16;
	public static final int VALUE_17_ALT = 17;
	public static final int VALUE_18_ALT = 18;
	public static final int VALUE_19_ALT = 19;
	public static final int VALUE_20_ALT = 20;
	public static final int VALUE_33_ALT = 33;
	public static final int VALUE_21_ALT = 21;

	public static final int VALUE_150 = 150;
	public static final int VALUE_23_ALT = 23;
	public static final int VALUE_24_ALT = 24;

	public static final int VALUE_153 = 153;

	public static final int VALUE_157 = 157;
	public static final int VALUE_158 = 158;
	public static final int VALUE_28_ALT = 28;

	public static final int VALUE_29 = 29;
	public static final int VALUE_154 = 154;

	public static final int VALUE_159 = 159;

	public static final int VALUE_32_ALT = 32;
	public static final int VALUE_34_ALT = 34;
	public static final int VALUE_35_ALT = 35;
	public static final int VALUE_36_ALT = 36;
	public static final int VALUE_37_ALT = 37;
	public static final int VALUE_38 = 38;
	public static final int VALUE_39_ALT = 39;
	public static final int VALUE_40_ALT = 40;
	public static final int VALUE_41_ALT = 41;
	public static final int VALUE_141 = 141;
	public static final int VALUE_48_ALT = 48;
	public static final int VALUE_49_ALT = 49;
	public static final int VALUE_50_ALT = 50;
	public static final int VALUE_51_ALT = 51;
	public static final int VALUE_52_ALT = 52;
	public static final int VALUE_53 = 53;
	public static final int VALUE_54 = 54;
	public static final int VALUE_55 = 55;
	public static final int VALUE_170 = 170;
	public static final int VALUE_61_ALT = 61;
	public static final int VALUE_82 = 82;
	public static final int VALUE_136 = 136;
	public static final int VALUE_155 = 155;
	public static final int VALUE_60_ALT = 60;
	public static final int VALUE_65 = 65;
	public static final int VALUE_58 = 58;
	public static final int VALUE_59 = 59;
	public static final int VALUE_70 = 70;
	public static final int VALUE_73 = 73;
	public static final int VALUE_78 = 78;
	public static final int VALUE_66 = 66;
	/**
	 * VALUE_66_ALT equals VALUE_66. Changing one of them does not change the other, so code that
	 * uses both names would stop treating them as equal.
	 */
	public static final int VALUE_66_ALT = 66;
	public static final int VALUE_83 = 83;
	public static final int VALUE_64 = 64;
	public static final int VALUE_79 = 79;
	public static final int VALUE_69 = 69;
	public static final int VALUE_148 = 148;
	public static final int VALUE_74 = 74;
	public static final int VALUE_75_ALT = 75;
	public static final int VALUE_68 = 68;
	public static final int VALUE_71 = 71;
	public static final int VALUE_72 = 72;
	public static final int VALUE_63 = 63;
	public static final int VALUE_96 = 96;
	public static final int VALUE_99 = 99;
	public static final int VALUE_97 = 97;
	public static final int VALUE_100 = 100;
	public static final int VALUE_101 = 101;
	public static final int VALUE_98 = 98;
	public static final int VALUE_81 = 81;
	public static final int VALUE_80 = 80;
	public static final int VALUE_76 = 76;
	public static final int VALUE_62 = 62;
	public static final int VALUE_77 = 77;
	public static final int VALUE_135 = 135;
	/**
	 * VALUE_20_ALT2 is a third name for 20, besides VALUE_20 and VALUE_20_ALT.
	 */
	public static final int VALUE_20_ALT2 = 20;

}
