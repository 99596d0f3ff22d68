/*
 * Adds a missing Referer header to requests for SWF files, using the page that referenced them.
 * HTML response bodies are scanned chunk by chunk for .swf references, and each one is resolved
 * against the page URL and stored with that page as its referer. A later request with no Referer
 * looks up its own URL in that map. The scan needs decoded bodies, which receivedResponseHeader
 * requests.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.BodyDecoder;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;

import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SwfRefererFilter extends ProxyAdapter implements CharlesToolFilter {

	/**
	 * Only the last 2048 characters are kept between chunks, so a reference split across two
	 * chunks can still be matched.
	 */
	private static final int MAX_BODY_SIZE = 2048;
	/**
	 * Key for the per-event body buffer, so each response accumulates its own text.
	 */
	private static final String BODY_ATTRIBUTE = "charles.SwfReferer.body";

	private final HashMap<String, URL> swfUrls = new SwfRefererCache(this);

	private RefererEnhancementTool tool;

	public SwfRefererFilter(RefererEnhancementTool tool) {
		this.tool = tool;
	}

	@Override
	public final void update(Configuration configuration) {
	}

	@Override
	public final void receivedRequestHeader(ProxyEvent proxyEvent) {
		// An existing Referer is never replaced; only requests without one are looked up.
		if (proxyEvent.getRequestHeader().get("Referer") == null) {
			URL u;
			try {
				u = proxyEvent.toURL();
			} catch (Exception e) {
				if (RefererEnhancementTool.logger.isLoggable(Level.WARNING)) {
					RefererEnhancementTool.logger.warning("SwfReferer.receivedResponse: making url from \"" + proxyEvent + "\": " + e);
				}
				return;
			}
			if (RefererEnhancementTool.logger.isLoggable(Level.FINER)) {
				RefererEnhancementTool.logger.finer("Looking up: " + u);
			}
			URL referer = swfUrls.get(u.toString());
			if (referer != null) {
				proxyEvent.getRequestHeader().addField("Referer", referer.toString());
			}
		}
	}

	@Override
	public final void receivedResponseHeader(ProxyEvent proxyEvent) {
		// Decoding is requested so that compressed HTML reaches the scan as readable text.
		proxyEvent.setWantResponseBodyDecoded();
	}

	@Override
	public final void receivingResponseBody(ProxyEvent proxyEvent, byte[] bytes, int i) {
		String mimeType;
		// Only an exact "text/html" content type is scanned.
		if ( (mimeType = BodyDecoder.getContentType(proxyEvent.getResponseHeader())) != null && mimeType.equals("text/html")) {
			StringBuffer body;
			if ((body = (StringBuffer) proxyEvent.getAttribute(BODY_ATTRIBUTE)) == null) {
				body = new StringBuffer();
				proxyEvent.setAttribute(BODY_ATTRIBUTE, body);
			}
			URL u;
			try {
				u = proxyEvent.toURL();
			} catch (Exception e) {
				if (RefererEnhancementTool.logger.isLoggable(Level.WARNING)) {
					RefererEnhancementTool.logger.warning("SwfReferer.receivedResponse: making url from \"" + proxyEvent + "\": " + e);
				}
				return;
			}
			// i is the count of valid bytes in this chunk, decoded with the platform default
			// charset.
			body.append(new String(bytes, 0, i));
			Matcher m = com.renleto.util.Patterns.compile("([^=\"'<>]+\\.swf)[\"'\\s>]", Pattern.CASE_INSENSITIVE).matcher(body.toString());
			// References in the retained tail are found again with the next chunk and stored again
			// with the same value.
			while (m.find()) {
				String match = m.group(1);
				try {
					URL swfUrl = new URL(u, match);
					if (RefererEnhancementTool.logger.isLoggable(Level.FINER)) {
						RefererEnhancementTool.logger.finer("Storing: " + swfUrl);
					}
					swfUrls.put(swfUrl.toString(), proxyEvent.toURL());
				} catch (Exception e) {
					if (RefererEnhancementTool.logger.isLoggable(Level.WARNING)) {
						RefererEnhancementTool.logger.warning("SwfReferer.receivedResponse: making swf url from \"" + match + "\": " + e);
					}
				}
			}
			// The buffer is trimmed only after the scan, so the current chunk is always searched
			// in full along with the retained tail.
			if (body.length() > MAX_BODY_SIZE) {
				body.delete(0, body.length() - MAX_BODY_SIZE);
			}
		}
	}

	@Override
	public final int getOrder() {
		return 100;
	}

}
