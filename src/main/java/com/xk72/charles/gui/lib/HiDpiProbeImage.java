package com.xk72.charles.gui.lib;

import apple.awt.CImage;

import java.awt.image.BufferedImage;

/**
 * A 1x1 image that draws nothing; it only records into the caller's array whether it was asked to
 * draw at a scale above 1.
 */
final class HiDpiProbeImage extends CImage.HiDPIScaledImage {
	private boolean[] hiDpiFlags;

	HiDpiProbeImage(int width, int height, int imageType, boolean[] flags) {
		// The width, height and type arguments are not used; the size is fixed at 1x1.
		super(1, 1, BufferedImage.TYPE_INT_ARGB);
		this.hiDpiFlags = flags;
	}

	// Records whether the image is being drawn at a scale above 1.
	@Override
	public final void drawIntoImage(BufferedImage bufferedImage, float scale) {
		hiDpiFlags[0] = scale > 1.0F;
	}
}
