package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * In-memory pipe: one thread writes, another reads, through a circular buffer that doubles when
 * full. writePos of -1 means empty; writePos equal to readPos means full.
 */
public class PipeInputStream extends InputStream {
	private boolean writerClosed = false;
	
	private volatile boolean readerClosed = false;

	private IOException writeError = null;
	
	private byte[] buffer;

	private int writePos = -1, readPos = 0;
	
	public PipeInputStream(int size) {
		// The size argument is ignored; every pipe starts at 28960 bytes.
		this.buffer = new byte[28960];
	}
	
	public final synchronized void write(byte[] b, int off, int len) throws IOException {
		// A pending error blocks further writes until a reader has taken it.
		if (writeError != null) {
			throw new IOException("Pipe waiting to clear exception", writeError);
		}
		if (writerClosed || readerClosed) {
			throw new IOException("Pipe closed");
		}
		int writeCount = 0, writeSize, readSize;
		while (writeCount < len) {
			// resize if full
			if (writePos == readPos) {
				// Doubling keeps the wrapped layout: bytes before writePos stay at the start, and
				// the tail from readPos moves to the end of the new array. Example: length 8,
				// readPos 5, writePos 5 gives length 16, readPos 13, writePos 5.
				byte[] newBuffer = new byte[buffer.length << 1];
				
				// copy
				System.arraycopy(buffer, 0, newBuffer, 0, writePos);
				readSize = buffer.length - readPos;
				System.arraycopy(this.buffer, readPos, newBuffer,
						newBuffer.length - readSize, readSize);
				readPos = newBuffer.length - readSize;
				
				assert readPos > writePos;
				
				buffer = newBuffer;
			}
			
			// now either readPos is ahead, or writePos is ahead, figure out proper write size
			writeSize = 0;
			// An empty pipe restarts at offset zero, so the whole array is free.
			if (writePos < 0) {
				writePos = 0;
				readPos = 0;
				writeSize = buffer.length;
			} else if (readPos < writePos) {
				// rest of buffer is the write size
				writeSize = buffer.length - writePos;
			} else if (writePos < readPos) {
				// room left in the buffer
				writeSize = readPos - writePos;
			}
			// room left in the byte array...
			if (writeSize > len - writeCount) {
				writeSize = len - writeCount;
			}
			
			// copy b to the buffer
			System.arraycopy(b, off + writeCount, buffer, writePos, writeSize);
			writeCount += writeSize;
			writePos += writeSize;
			
			// Wrap to the start; if readPos is also 0, the next pass sees a full buffer and grows
			// it.
			if (writePos >= buffer.length) {
				writePos = 0;
			}
		}
		// wake up waiting readers
		notifyAll();
	}
	
	/**
	 * The reader gets this error once the buffer is empty, before end of stream is reported.
	 */
	public final synchronized void setWriteError(IOException e) {
		this.writeError = e;
		notifyAll();
	}
	
	/**
	 * Blocks the writer until a reader has taken the error or closed the pipe; an interrupt ends
	 * the wait quietly.
	 */
	public final synchronized void awaitErrorCleared() {
		try {
			while (!readerClosed && writeError != null) {
				wait();
			}
		} catch (InterruptedException e) {
		}
	}
	
	public final synchronized void closeWrite() {
		writerClosed = true;
		notifyAll();
	}
	
	@Override
	public synchronized void close() {
		readerClosed = true;
		// Drops any unread data so blocked readers stop waiting.
		writePos = -1;
		notifyAll();
	}
	
	@Override
	public synchronized int available() {
		if (writePos < 0) {
			return 0;
		} else if (writePos == readPos) {
			// if buffer is full
			return buffer.length;
		} else if (writePos > readPos) {
			return writePos - readPos;
		} else /*if (writePos < readPos)*/ {
			return (writePos + buffer.length) - readPos;
		}
	}
	
	@Override
	public synchronized int read() {
		try {
			// wait for writes
			while (writePos < 0) {
				// stream ends if isEmpty and writeClosed
				if (readerClosed) {
					// Once the pipe is empty, a closed reader, a pending error and a closed writer
					// are checked in that order.
					throw new IOException("Pipe closed");
				} else if (writeError != null) {
					IOException ex = writeError;
					// The error is cleared before it is thrown, so it is reported only once.
					writeError = null;
					// notify write for exception read
					notifyAll();
					throw ex;
				} else if (writerClosed) {
					return -1;
				}
				// we wait here, only to be notified on write or close
				try {
					wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			int read = buffer[readPos++] & 0xFF;
			if (readPos >= buffer.length) {
				readPos = 0;
			}
			// Reading the last byte marks the pipe empty again.
			if (writePos == readPos) {
				writePos = -1;
			}
			return read;
		} catch (IOException e) {
			// Rethrown unchecked because the override declares no IOException.
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public synchronized int read(byte[] b, int off, int len) {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		
		int read;
		// Blocks only for the first byte; after that it copies only what is already buffered.
		if ((read = read()) < 0) {
			return -1;
		}
		b[off] = (byte) read;
		int readCount = 1, readSize;
		
		// read whats left in the buffer, without blocking
		while (writePos >= 0 && readCount < len) {
			// size of rest of buffer
			if (writePos > readPos) {
				readSize = writePos - readPos;
			} else {
				// The data wraps, so copy up to the end of the array first; the next pass takes
				// the rest from offset zero.
				readSize = buffer.length - readPos;
			}
			// size of remaining space in the byte array
			if (readSize > len - readCount) {
				readSize = len - readCount;
			}

			System.arraycopy(buffer, readPos, b, off + readCount, readSize);
			
			readCount += readSize;
			readPos += readSize;

			if (readPos >= buffer.length) {
				readPos = 0;
			}
			if (writePos == readPos) {
				writePos = -1;
			}
		}
		return readCount;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
