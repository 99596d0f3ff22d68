/*
 * A per-frame payload transform plus a header-flag rewrite; PASSTHROUGH is a shared default
 * instance.
 */
package com.xk72.proxy.websocket;

public interface FrameCompressor {

	FrameCompressor PASSTHROUGH = new IdentityExtension();

	byte[] transform(boolean compressed, byte[] payloadData);

	int header(int flags);

}
