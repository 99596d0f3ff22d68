/*
 * Counts bytes passed to the wrapped output stream and records the time of the first write, where
 * zero means nothing written yet.
 */
package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class WriteCountingStream extends FilterOutputStream {

	private long byteCount;
	
	private long firstWriteTime;
	
	public WriteCountingStream(OutputStream out) {
		super(out);
	}

	private void reset() {
		this.byteCount = 0;
		this.firstWriteTime = 0;
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
		this.out.write(b, off, len);
		
		// Counted only after the wrapped write returns, so a write that throws adds nothing.
		this.byteCount += len;
		if (this.firstWriteTime == 0) {
			this.firstWriteTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Writes the array straight to the wrapped stream rather than through write(b, off, len), so
	 * its bytes are counted once.
	 */
	@Override
	public final void write(byte[] b) throws IOException {
		this.out.write(b);
		
		this.byteCount += b.length;
		if (this.firstWriteTime == 0) {
			this.firstWriteTime = System.currentTimeMillis();
		}
	}

	@Override
	public final void write(int b) throws IOException {
		this.out.write(b);
		
		this.byteCount++;
		if (this.firstWriteTime == 0) {
			this.firstWriteTime = System.currentTimeMillis();
		}
	}

	public final long getByteCount() {
		return byteCount;
	}
	
	private void resetByteCount() {
		this.byteCount = 0;
	}
	
	private long getFirstWriteTime() {
		return firstWriteTime;
	}
	
	private void resetFirstWriteTime() {
		this.firstWriteTime = 0;
	}

}
