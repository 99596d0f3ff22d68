/*
 * Turns WebSocket extension header values into extension objects. Each string is split into
 * tokens: commas separate extensions, semicolons separate parameters, and '=' joins a parameter to
 * its value. The name of each token then picks a compression extension, and any other name goes to
 * DeflateExtensionFactory.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.websocket.compression.ContextTakeoverExtension;
import com.xk72.proxy.websocket.compression.DeflateExtensionFactory;
import com.xk72.proxy.websocket.compression.NoContextTakeoverExtension;

import java.util.ArrayList;
import java.util.List;

public final class ExtensionParser {

	private static final WebSocketExtension[] EMPTY = new WebSocketExtension[0];

	public static WebSocketExtension[] parseExtensions(String[] extensionStrings) {
		// A null or empty input returns the shared empty array without parsing.
		if (extensionStrings != null && extensionStrings.length != 0) {
			List<ExtensionToken> tokens = new ArrayList<ExtensionToken>();
			for (String s : extensionStrings) {
				parseInto(tokens, s);
			}
			// The output keeps token order across all input strings, one extension per token.
			WebSocketExtension[] exts = new WebSocketExtension[tokens.size()];
			int i = 0;
			for (ExtensionToken token : tokens) {
				exts[i++] = createExtension(token);
			}
			return exts;
		} else {
			return EMPTY;
		}
	}

	/**
	 * Example: "permessage-deflate; client_max_window_bits=10, x-webkit-deflate-frame" yields two
	 * tokens: permessage-deflate with client_max_window_bits mapped to "10", and
	 * x-webkit-deflate-frame with no params; a parameter without '=' maps to null.
	 */
	private static void parseInto(List<ExtensionToken> tokens, String extensionString) {
		String field, param = null;
		int start = 0;
		ExtensionToken currToken = new ExtensionToken();

		for (int i = 0; i < extensionString.length(); i++) {
			char c = extensionString.charAt(i);
			switch (c) {
				case ';':
					field = extensionString.substring(start, i).trim();
					start = i + 1;
					if (currToken.name == null) {
						currToken.name = field;
					} else if (param == null) {
						currToken.params.put(field, null);
					} else {
						currToken.params.put(param, field);
						param = null;
					}
					break;
				case '=':
					field = extensionString.substring(start, i).trim();
					start = i + 1;
					if (currToken.name == null) {
						// An '=' before any name, or a second '=' with no separator between,
						// throws IllegalStateException out of parseExtensions.
						throw new IllegalStateException();
					} else if (param == null) {
						param = field;
					} else {
						throw new IllegalStateException();
					}
					break;
				case ',':
					field = extensionString.substring(start, i).trim();
					start = i + 1;
					if (currToken.name == null) {
						currToken.name = field;
					} else if (param == null) {
						currToken.params.put(field, null);
					} else {
						currToken.params.put(param, field);
						param = null;
					}
					// A comma always adds the current token, even one whose name is an empty
					// string, for example the first token of ",x".
					tokens.add(currToken);
					currToken = new ExtensionToken();
					break;
			}
		}

		// Text after the last separator finishes the current token; an empty remainder, such as
		// after a trailing comma, adds no token.
		field = extensionString.substring(start).trim();

		if (!field.isEmpty()) {
			if (currToken.name == null) {
				currToken.name = field;
			} else if (param == null) {
				currToken.params.put(field, null);
			} else {
				currToken.params.put(param, field);
			}

			tokens.add(currToken);
		}
	}

	private static WebSocketExtension createExtension(ExtensionToken token) {
		// Names are compared exactly and case-sensitively, and a null name falls through to the
		// factory.
		if ("permessage-deflate".equals(token.name)) {
			return new ContextTakeoverExtension(token.params);
		} else if ("deflate-frame".equals(token.name)) {
			return new NoContextTakeoverExtension(token.params);
		} else if ("x-webkit-deflate-frame".equals(token.name)) {
			return new NoContextTakeoverExtension(token.params);
		} else {
			return new DeflateExtensionFactory(token);
		}
	}

}
