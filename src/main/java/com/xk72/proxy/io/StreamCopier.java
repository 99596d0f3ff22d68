/*
 * Copies one input stream to one output stream on a background task, counting bytes and stamping
 * each transfer's time. Other threads poll it through isActive, the idle waits and getError; when
 * copying ends for any reason run sets finished and notifies waiters on this object.
 */
package com.xk72.proxy.io;

import com.renleto.util.BackgroundTasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamCopier implements Runnable {
	
	private static final Logger log = Logger.getLogger("com.xk72.proxy.io.StreamCopier");
	
	private static final int BUFFER_SIZE = 28960; 
	
	private final InputStream in;
	
	private final OutputStream out;
	
	private volatile IOException error;
	
	private volatile int bytesCopied;

	private volatile boolean running, finished;

	private volatile long lastActivity;
	
	public StreamCopier(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public final synchronized void start() {
		this.running = true;
		this.finished = false;
		BackgroundTasks.submit(this);
	}

	
	@Override
	public void run() {
		
		try {
			if (log.isLoggable(Level.FINEST)) {
				log.finest(this + " starting");
			}
			
			byte[] buffer = new byte[BUFFER_SIZE];
			
			int readCount;
			
			lastActivity = System.currentTimeMillis(); 
			
			boolean flush;

			bytesCopied = 0; 
			
			while (running && (readCount = in.read(buffer, 0, BUFFER_SIZE)) >= 0) {
				// Flushes after a short read or when nothing more is ready, e.g. 1000 bytes, or
				// 28960 with 0 available; a full buffer with more pending skips the flush.
				flush = (readCount < BUFFER_SIZE || in.available() == 0);
				
				if (log.isLoggable(Level.FINEST)) {
					String read = new String(buffer, 0, readCount);
					log.finest(this + " READ: " + readCount + ": " + read);
				}
				
				out.write(buffer, 0, readCount);
				bytesCopied += readCount;
				if (flush) {
					out.flush();
				}
				// The buffer is reused on the next read, so subclasses must use its first len
				// bytes before returning.
				onData(buffer, readCount, bytesCopied);
				
				lastActivity = System.currentTimeMillis();
			}
		} catch (IOException e) {
			this.error = e;
		} finally {
			try {
				out.flush();
			} catch (IOException e) {
			}
		}
		synchronized (this) {
			this.running = false;
			this.finished = true;
			notifyAll();
			if (log.isLoggable(Level.FINEST)) {
				log.finest(this + " ended");
			}
		}
	}
	
	/**
	 * Checked only before each read, so a read that is already blocked still runs to completion.
	 */
	public final void stop() {
		this.running = false;
	}
	
	@SuppressWarnings("unused")
	private void waitUntilFinished() throws InterruptedException {
		synchronized (this) {
			while (isActive()) {
				wait();
			}
		}
	}

	public final long waitForIdle(long quietPeriod) {
		try {
			long quiet;
			// Example: with the last transfer 100 ms ago it sleeps 150 ms, repeating until 250 ms
			// pass with no data or the copier stops.
			while (running && (quiet = idleMillis()) < 250) {
				Thread.sleep(250 - quiet);
			}
		} catch (InterruptedException e) {}
		
		return lastActivity;
	}

	public final void waitForQuiet(long quietPeriod, long after) {
		try {
			long quiet;
			while (running) {
				quiet = idleMillis();
				// Waits in 250 ms steps until a transfer at or after the given time, then for 250
				// ms of silence.
				if (lastActivity < after) {
					Thread.sleep(250);
					continue;
				} else if (quiet < 250) {
					Thread.sleep(250 - quiet);
				} else {
					break;
				}
			}

		} catch (InterruptedException e) {}
	}
	
	private long idleMillis() {
		return System.currentTimeMillis() - lastActivity;
	}

	public final boolean wasIdleSince(long after) {
		return (lastActivity <= after);
	}

	protected void onData(byte[] buffer, int len, int totalCopied) {
	}
	
	public final boolean isActive() {
		return !finished;
	}
	
	public final IOException getError() {
		return error;
	}
	
	public final int getBytesCopied() {
		return bytesCopied;
	}

}
