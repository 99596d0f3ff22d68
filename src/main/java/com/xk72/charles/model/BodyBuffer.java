/*
 * Holds one message body, keeping it in memory up to MEMORY_LIMIT bytes and moving it to a temp
 * file beyond that. Bytes arrive through write2 into an open stream, commit closes that stream,
 * and openStream and getBytes read from whichever of the open stream, the file or the data array
 * is current. Bytes read back from a file are kept in a soft reference until the next write.
 * discard, also run from finalize, deletes the file and clears all state.
 */
package com.xk72.charles.model;

import com.xk72.charles.CharlesContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.logging.Level;
import java.util.logging.Logger;

final class BodyBuffer {
	private static final Logger LOG = Logger.getLogger("com.xk72.charles.model.TransactionBody");

	/**
	 * 102400 bytes; a body larger than this is kept in a file, and exactly 102400 still stays in
	 * memory.
	 */
	private static final int MEMORY_LIMIT = 100 * 1024; // 100k
	private static final int MEGABYTE = 1024 * 1024; // 1M

	private OutputStream output;
	private File file;
	private byte[] data;
	private int written;
	/**
	 * The recording limit is in megabytes, so a limit of 5 gives 5 * 1048576 = 5242880 bytes; with
	 * no context it is 0. Field initializers run before the constructor body, so the constructor
	 * sees this value.
	 */
	private int maxSize = CharlesContext.getInstance() != null
			? CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getLimit() * MEGABYTE : 0;
	private SoftReference<byte[]> cachedData;

	private static File tempDir;

	/**
	 * A non-positive limit becomes Integer.MAX_VALUE, so the clamp in write2 never cuts a write
	 * short.
	 */
	public BodyBuffer() {
		if (maxSize <= 0) {
			// 0 means no limit
			maxSize = Integer.MAX_VALUE;
		}
	}

	public BodyBuffer(final byte[] bytes) {
		this();

		// For a 150000-byte array the bytes go to a file and data stays null; if writing fails,
		// neither is set and hasContent reports false.
		if (bytes.length > MEMORY_LIMIT) {
			try {
				file = writeTempFile(bytes);
			} catch (final IOException ex) {
				logError(ex);
			}
		} else {
			data = bytes;
		}
	}

	/**
	 * Uses the same threshold as the array constructor, so true here means that constructor keeps
	 * the array in memory.
	 */
	public static boolean isSmall(final byte[] bytes) {
		return bytes.length <= MEMORY_LIMIT;
	}

	public synchronized final void write2(final byte[] bytes, final int length) {
		if (output == null) {
			output = new ByteArrayOutputStream();
		}

		// Move to a temp file once the body outgrows the in-memory limit
		if (file == null && written + length > MEMORY_LIMIT) {
			// Example: 100000 bytes written plus 5000 more gives 105000, which is over the limit,
			// so the buffered bytes are copied to a new file and writing continues there. The cast
			// holds because file is still null, so output is still the in-memory stream.
			try {
				output = writeToFile((ByteArrayOutputStream) output, file = createBodyFile());
			} catch (final IOException ex) {
				logError(ex);
			}
		}

		try {
			// Writes past maxSize are dropped: with 5242000 written, a limit of 5242880 and 2000
			// new bytes, only 880 are written; once full, len is 0.
			final int len = Math.min(length, maxSize - written);
			output.write(bytes, 0, len);
			written += len;
			// Any cached copy of the file no longer matches, so it is dropped.
			cachedData = null;
		} catch (final IOException ex) {
			logError(ex);
		}
	}

	/**
	 * An in-memory stream is kept as data; a file stream is closed.
	 */
	public synchronized final void commit() {
		if (output != null) {
			if (output instanceof ByteArrayOutputStream) {
				data = ((ByteArrayOutputStream) output).toByteArray();
			} else {
				try {
					output.close();
				} catch (final IOException ex) {
					logError(ex);
				}
			}
			// With output cleared, reads go to the file or data branches.
			output = null;
		}
	}

	public synchronized final boolean hasContent() {
		return output != null || data != null || (file != null && file.canRead());
	}

	public synchronized final boolean isInMemory() {
		return file == null;
	}

	/**
	 * Reads are tried in this order: the uncommitted in-memory stream (as a snapshot), the file
	 * (using cached bytes if the soft reference still holds them), then data; null means no
	 * content or a missing file. The stream is flushed first so a file still being written can be
	 * read.
	 */
	public synchronized final InputStream openStream() {
		flushOutput();

		if (output != null && output instanceof ByteArrayOutputStream) {
			return new ByteArrayInputStream(((ByteArrayOutputStream) output).toByteArray());
		} else if (file != null) {
			if (cachedData != null) {
				final byte[] bytes = cachedData.get();
				if (bytes != null) {
					return new ByteArrayInputStream(bytes);
				}
			}

			try {
				return new FileInputStream(file);
			} catch (final FileNotFoundException ex) {
				return null;
			}
		} else if (data != null) {
			return new ByteArrayInputStream(data);
		} else {
			return null;
		}
	}

	/**
	 * Same lookup order as openStream. A file is read whole and cached softly, so the garbage
	 * collector may reclaim it and a later call reads the file again. The returned array is the
	 * one held in data or in the cache.
	 */
	public synchronized final byte[] getBytes() {
		flushOutput();

		if (output != null && output instanceof ByteArrayOutputStream) {
			return ((ByteArrayOutputStream) output).toByteArray();
		} else if (file != null) {
			if (cachedData != null) {
				final byte[] bytes = cachedData.get();
				if (bytes != null) {
					return bytes;
				}
			}

			final byte[] bytes;
			try {
				bytes = readFile(file);
			} catch (final IOException ex) {
				logError(ex);
				return null;
			}

			cachedData = new SoftReference<>(bytes);

			return bytes;
		} else {
			return data;
		}
	}

	private synchronized void flushOutput() {
		if (output != null) {
			try {
				output.flush();
			} catch (final IOException ex) {
				logError(ex);
			}
		}
	}

	private static void logError(final IOException ex) {
		LOG.log(Level.WARNING, ex.toString(), ex);
	}

	/**
	 * Close errors are ignored because every field is cleared afterwards anyway.
	 */
	public synchronized final void discard() {
		if (output != null) {
			try {
				output.close();
			} catch (final IOException e) {
				// ignored
			}
		}

		if (file != null) {
			file.delete();
		}

		output = null;
		data = null;
		file = null;
		cachedData = null;
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();

		discard();
	}

	/**
	 * A temp file is created, deleted and recreated as a directory of the same name, giving one
	 * unique directory per process that all buffers share through the static field.
	 */
	private static File getTempDir() throws IOException {
		if (tempDir == null) {
			final File f = File.createTempFile("charles", null);
			f.delete();
			f.mkdir();
			f.deleteOnExit();
			tempDir = f;
		}
		return tempDir;
	}

	private static File createBodyFile() throws IOException {
		if (tempDir == null) {
			final File f = File.createTempFile("charles", null);
			f.delete();
			f.mkdir();
			f.deleteOnExit();
			tempDir = f;
		}

		// Each body gets its own file in that directory, and both are marked for deletion at exit.
		final File f = File.createTempFile("charles_body", null, tempDir);
		f.deleteOnExit();
		return f;
	}

	private static File writeTempFile(final byte[] bytes) throws IOException {
		final File f = createBodyFile();

		try (final FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}

		return f;
	}

	/**
	 * Copies the buffered bytes into the file and returns the still-open stream, so later write2
	 * calls append to it; commit or discard closes it.
	 */
	private static OutputStream writeToFile(final ByteArrayOutputStream output, final File file) throws IOException {
		final OutputStream out = new FileOutputStream(file);
		out.write(output.toByteArray());
		return out;
	}

	private static byte[] readFile(final File f) throws IOException {
		// The array is sized from the file length, and the loop repeats because a single read may
		// return fewer bytes than asked.
		final int length = (int) f.length();

		final byte[] bytes = new byte[length];

		try (final FileInputStream fi = new FileInputStream(f)) {
			int read = 0;
			while (read < length) {
				read += fi.read(bytes, read, length - read);
			}
		}
		return bytes;
	}
}
