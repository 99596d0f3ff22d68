/*
 * Exposes only the first limit bytes of the wrapped stream as a whole stream; read, skip and
 * available share the count and are clamped so the wrapped stream never advances past the limit.
 */
package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class limits reads to the specified length.
 * 
 */
public final class LimitedInputStream extends FilterInputStream {
	private final long limit;
	
	private long count;

	public LimitedInputStream(InputStream in, long limit) {
		super(in);
		this.limit = limit;
		this.count = 0;
	}
	
	private long getCount() {
		return count;
	}

	@Override
	public final int read() throws IOException {
		// Once the limit is reached, end of stream is reported without touching the wrapped
		// stream.
		if (count >= limit) {
			return -1;
		}
		int read;
		if ((read = in.read()) != -1) {
			count++;
			return read;
		}
		return -1;
	}

	@Override
	public final int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		// if len would end beyond the limit
		if (count + len >= limit) {
			// read the amount that is left in our section
			len = (int) (limit - count);
			// Example: limit 10, count 7, len 8 gives 15 >= 10, so len becomes 3; with count
			// already at 10, len becomes 0 and -1 is returned.
			if (len <= 0) {
				return -1;
			}
		}
		int read;
		if ((read = in.read(b, off, len)) > 0) {
			count += read;
		}
		return read;
	}

	@Override
	public final long skip(long n) throws IOException {
		if (count + n >= limit) {
			n = limit - count;
		}
		long skipped = in.skip(n);
		count += skipped;
		return skipped;
	}
	
	@Override
	public final int available() throws IOException {
		int available = in.available();
		if (count + available >= limit) {
			available = (int) (limit - count);
		}
		return available;
	}
	
}
