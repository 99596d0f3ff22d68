/*
 * Reads an image's width and height through the first ImageIO reader that recognises the stream,
 * asking it only for the size of image 0; the getters are meaningful only while isValid() is true.
 */
package com.xk72.charles.gui.lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size of an image from its header without decoding the pixels.
 */
public final class ImageInfo {
	private int width;
	private int height;
	private boolean valid;

	public void read(InputStream in) throws IOException {
		// Cleared first, so a null stream, an unrecognised format or a read error all leave the
		// info invalid, while width and height keep their earlier values.
		valid = false;
		if (in == null) {
			return;
		}
		ImageInputStream iis = ImageIO.createImageInputStream(in);
		if (iis == null) {
			return;
		}
		try {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (readers.hasNext()) {
				ImageReader reader = readers.next();
				try {
					reader.setInput(iis, true, true);
					width = reader.getWidth(0);
					height = reader.getHeight(0);
					valid = true;
				} catch (IOException | RuntimeException e) {
					// not a readable image
				} finally {
					reader.dispose();
				}
			}
		} finally {
			iis.close();
		}
	}

	public boolean isValid() {
		return valid;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
