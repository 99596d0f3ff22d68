/*
 * Holds one WebSocket message: the side that sent it, its start and end times, its type and its
 * raw payload, and renders the payload as readable text on demand. getStringContent formats once
 * and caches the result in a transient field, so a deserialized copy formats again. Text types use
 * strict UTF-8 with a hex fallback, close frames show their status code and reason, and every
 * other type becomes hex that is cut short when long.
 */
package com.xk72.proxy.websocket;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Date;

public class WebSocketMessage implements Serializable {
	private static final long serialVersionUID = 0;

	static final Charset UTF_8 = Charset.forName("UTF-8");

	private static final ThreadLocal<CharsetDecoder> DECODER = new DecoderThreadLocal();

	/**
	 * MAX_LENGTH caps the hex characters written before the trailing dots; CLOSE_CODE_BYTES is the
	 * size of a close frame's status code.
	 */
	private static final int
			MAX_LENGTH = 497, CLOSE_CODE_BYTES = 2;

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private static String decodeUtf8(byte[] arr) {
		CharsetDecoder decoder = DECODER.get();
		// The thread's decoder is reused, so it is reset and set to REPORT on every call; invalid
		// bytes then throw, and the payload falls back to hex.
		decoder.reset();
		decoder.onMalformedInput(CodingErrorAction.REPORT);
		decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			return decoder.decode(ByteBuffer.wrap(arr)).toString();
		} catch (CharacterCodingException e) {
			return toHex(arr);
		}
	}

	private static String formatPayload(Type type, byte[] payloadData) {
		if (payloadData == null || payloadData.length == 0) {
			return "";
		} else {
			switch (type) {
				case TEXT:
				case ENCODED_TEXT:
					return decodeUtf8(payloadData);
				case CLOSE:
					// Reads the status code big-endian from the first two bytes: 0x03 0xE8 gives
					// 1000, shown as "(1000)", followed by a space and the UTF-8 reason if there
					// are more bytes.
					int code = ((payloadData[0] & 0xFF) << 8) + (payloadData[1] & 0xFF);
					String reason = (payloadData.length > CLOSE_CODE_BYTES) ? " " + new String(payloadData, CLOSE_CODE_BYTES, payloadData.length - CLOSE_CODE_BYTES, UTF_8) : "";
					return "(" + code + ")" + reason;
				// default sits with BINARY, so PING, PONG, UNKNOWN and every other type not listed
				// above is shown as hex.
				default:
				case BINARY:
					return toHex(payloadData);
			}
		}
	}

	private static String toHex(byte[] arr) {
		if (arr == null) {
			return "";
		} else {
			// Two hex characters per byte, plus a space after every second byte except at the end:
			// 5 bytes give 10 + 2 = 12, as in "0102 0304 05".
			int length = arr.length * 2;
			length += (arr.length - 1) / 2;
			char[] chars;
			// Past the cap, three extra slots are reserved, and the fill loop below turns them
			// into dots.
			if (length > MAX_LENGTH) {
				chars = new char[MAX_LENGTH + 3];
			} else {
				chars = new char[length];
			}
			int j = 0;
			for (int i = 0; i < arr.length; i++) {
				chars[j++] = HEX_DIGITS[(arr[i] >> 4) & 0x0F];
				chars[j++] = HEX_DIGITS[(arr[i]) & 0x0F];
				// Spaces are only written below the cap, so a truncated run never writes past the
				// array.
				if ((i + 1) % 2 == 0 && j < chars.length && j < MAX_LENGTH) {
					chars[j++] = ' ';
				}
				if (j >= MAX_LENGTH) {
					break;
				}
			}
			// Only runs after truncation; for short input j already equals the array length here.
			while (j < chars.length) {
				chars[j++] = '.';
			}
			return new String(chars);
		}
	}

	public enum Source {
		CLIENT, SERVER
	}


	public enum Type {
		UNKNOWN, TEXT, BINARY, ENCODED_TEXT, CLOSE, ENCODED_BINARY, PING, PONG, UNKNOWN_CONTROL;

		/**
		 * The name in title case with spaces, e.g. "Encoded Text".
		 */
		public String getDisplayName() {
			StringBuilder sb = new StringBuilder();
			// Splits the enum name on underscores and lowercases all but each word's first letter.
			for (String word : name().split("_")) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(word.charAt(0)).append(word.substring(1).toLowerCase());
			}
			return sb.toString();
		}
	}

	private final Source source;
	private final Date start;
	private final Date end;
	private final Type type;
	private final byte[] content;

	/**
	 * Transient, so it is not serialized and is rebuilt on first use.
	 */
	private transient String cachedString;

	public WebSocketMessage(Source source, Date start, Date end, Type type, byte[] content) {
		this.source = source;
		this.start = start;
		this.end = end;
		this.type = type;
		this.content = content;
	}

	public Source getSource() {
		return source;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public Type getType() {
		return type;
	}

	public byte[] getContent() {
		return content;
	}

	public String getStringContent() {
		if (cachedString == null) {
			cachedString = formatPayload(type, content);
		}
		return cachedString;
	}

}
