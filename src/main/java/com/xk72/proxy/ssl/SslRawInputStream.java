package com.xk72.proxy.ssl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The decrypted input of a connection to a server. Nothing is read from it before the handshake
 * has been recorded on the connection and its event.
 */
final class SslRawInputStream extends FilterInputStream {

	private final SslConnection owner;
	private boolean handshakeRecorded;

	SslRawInputStream(final SslConnection owner, final InputStream in) {
		super(in);
		this.owner = owner;
	}

	private void awaitHandshake() {
		if (!handshakeRecorded) {
			// Keeps asking until awaitHandshake returns true. After that, reads no longer call it.
			handshakeRecorded = owner.awaitHandshake();
		}
	}

	@Override
	public final int read() throws IOException {
		awaitHandshake();
		return super.read();
	}

	@Override
	public final int read(final byte[] b, final int off, final int len) throws IOException {
		awaitHandshake();
		return super.read(b, off, len);
	}
}
