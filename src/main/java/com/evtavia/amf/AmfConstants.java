/*
 * Shared constants for AMF3 encoding: the bounds of a signed 29-bit integer, the one-byte type
 * markers that tag each value, and a content-type string.
 */
package com.evtavia.amf;

public interface AmfConstants {
	/**
	 * 0xf0000000 is -268435456 (-2^28) and 0x0fffffff is 268435455 (2^28 - 1), the signed range
	 * that fits in 29 bits.
	 */
	public static final int MIN_U29 = 0xf0000000;
	public static final int MAX_U29 = 0x0fffffff;
	
	public static final int DICTIONARY_MARKER = 0x11;
	public static final int UNDEFINED_MARKER = 0;
	public static final int NULL_MARKER = 1;
	public static final int FALSE_MARKER = 2;
	public static final int TRUE_MARKER = 3;
	public static final int INTEGER_MARKER = 4;
	public static final int DOUBLE_MARKER = 5;
	public static final int STRING_MARKER = 6;
	public static final int XML_DOCUMENT_MARKER = 7;
	public static final int DATE_MARKER = 8;
	public static final int ARRAY_MARKER = 9;
	public static final int OBJECT_MARKER = 10;
	public static final int XML_MARKER = 11;
	public static final int BYTE_ARRAY_MARKER = 12;

	public static final String OBJECT_CONTENT_TYPE = "application/x-amf3-object";
}
