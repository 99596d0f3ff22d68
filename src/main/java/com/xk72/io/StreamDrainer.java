package com.xk72.io;

import com.renleto.util.BackgroundTasks;

import java.io.IOException;
import java.io.InputStream;

/**
 * Consumes a stream to its end on a background task and then closes it, so the writer side never
 * blocks on a full pipe.
 */
public final class StreamDrainer implements Runnable {
	
	/**
	 * Reads the entire contents of the stream in the background, ignoring the data.
	 */
	public static void drain(final InputStream stream) {
		BackgroundTasks.execute(new StreamDrainer(stream));
	}

	private final InputStream stream;
	
	private StreamDrainer(final InputStream stream) {
		this.stream = stream;
	}

	@Override
	public void run() {
		try {
			final byte[] buffer = new byte[8192];
			try {
				while (stream.read(buffer) != -1) {}
			} finally {
				// Closes the stream even if a read fails; IOExceptions are ignored because the
				// data is discarded anyway.
				stream.close();
			}
		} catch (IOException e) {
		}
	}
	
}
