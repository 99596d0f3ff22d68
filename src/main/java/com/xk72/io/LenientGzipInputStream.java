package com.xk72.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Gzip reader that treats a truncated stream as a normal end instead of an error.
 */
public final class LenientGzipInputStream extends GZIPInputStream {

	private LenientGzipInputStream(final InputStream in, final int size)
			throws IOException {
		super(in, size);
	}

	public LenientGzipInputStream(final InputStream in)
	throws IOException {
		super(in);
	}

	@Override
	public final int read(final byte[] data, final int offset, final int length)
			throws IOException {
		// Data already decoded in earlier calls is kept; only the fragment lost at the cut is
		// dropped.
		try {
			return super.read(data, offset, length);
		} catch (EOFException e) {
			/*
			 * A stream that ends early makes the standard GZIPInputStream throw an
			 * EOFException. We just interpret this as end of stream and throw away
			 * the final fragment of data.
			 */
			return -1;
		}
	}
	
	
}
