/*
 * Counts bytes read from the wrapped stream and records when reading first and last happened; find
 * locates such a stream beneath layers of Wrapper streams. Counters persist until one of the reset
 * methods clears them.
 */
package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MeteredInputStream extends FilterInputStream {
	
	protected long byteCount;
	
	private long firstActivity = -1;
	
	private long lastActivity = -1;

	/**
	 * Follows getWrappedStream through each Wrapper until a MeteredInputStream appears; a null
	 * input or any stream that is neither yields null.
	 */
	public static MeteredInputStream find(InputStream in) {
		InputStream stream = in;
		while (!(stream instanceof MeteredInputStream)) {
			if (stream instanceof Wrapper) {
				stream = ((Wrapper) stream).getWrappedStream();
			} else {
				return null;
			}
		}
		return (MeteredInputStream) stream;
	}
	
	public MeteredInputStream(InputStream in) {
		super(in);
	}
	
	/**
	 * End of stream and empty reads add nothing to the count but still stamp the time;
	 * firstActivity is set only on the first call after construction or a reset.
	 */
	protected final void recordActivity(int amount) {
		if (amount > 0) {
			this.byteCount += amount;
		}
		lastActivity = System.currentTimeMillis();
		if (firstActivity < 0) {
			firstActivity = lastActivity;
		}
	}
	
	@Override
	public long skip(long n) throws IOException {
		long skipped = in.skip(n);
		
		this.byteCount += skipped;
		
		return skipped;
	}

	@Override
	public int read() throws IOException {
		int read = in.read();
		
		recordActivity(read < 0 ? -1 : 1);
		
		return read;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int read = in.read(b);
		
		recordActivity(read);
		
		return read;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = in.read(b, off, len);
		
		recordActivity(read);
		
		return read;
	}

	public final long getByteCount() {
		return byteCount;
	}

	public final void resetByteCount() {
		byteCount = 0;
	}
	
	public final long getFirstActivity() {
		return firstActivity;
	}
	
	public final long getLastActivity() {
		return lastActivity;
	}
	
	public final void resetFirstActivity() {
		this.firstActivity = -1;
	}
	
	public final void resetAll() {
		this.byteCount = 0;
		this.firstActivity = -1;
	}
	
}
