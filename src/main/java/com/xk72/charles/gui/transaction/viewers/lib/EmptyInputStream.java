/*
 * An input stream that holds no data and reports end of stream on every read.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.io.InputStream;

final class EmptyInputStream extends InputStream {
	EmptyInputStream(FieldsProvider owner) {
		super();
	}

	@Override
	public int read() {
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		return -1;
	}

	@Override
	public int read(byte[] b) {
		return -1;
	}

	private FieldsProvider owner;
}
