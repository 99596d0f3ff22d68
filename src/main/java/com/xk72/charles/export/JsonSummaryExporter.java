/*
 * Reuses the JSON session export under its own description, but its writeBody discards every body
 * passed to it.
 */
package com.xk72.charles.export;

public class JsonSummaryExporter extends JsonSessionExporter {

	private static String displayName = "JSON Summary File";

	@Override
	public final String getDescription() {
		return displayName;
	}

	@Override
	protected final void writeBody(final byte[] body, final String charset, final boolean decoded) {
	}

}
