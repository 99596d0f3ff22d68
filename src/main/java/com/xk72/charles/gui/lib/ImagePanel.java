package com.xk72.charles.gui.lib;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Collections;

/**
 * Shows one image with its size, from an Image or from encoded image bytes.
 */
public class ImagePanel extends MultiImagePanel {
	public void setImage(Image image) {
		setImages(Collections.singletonList(image));
	}

	public void setImage(byte[] bytes) {
		// Toolkit images load asynchronously, so the size may not be known yet when this returns.
		setImage(Toolkit.getDefaultToolkit().createImage(bytes));
	}
}
