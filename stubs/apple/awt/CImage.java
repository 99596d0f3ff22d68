// Stand-in for apple.awt.CImage, a class of Apple's macOS JDK (no Maven artifact serves it).
// Only the nested HiDPIScaledImage its callers extend; outside macOS nothing ever asks such an
// image to draw itself at a scale, so drawIntoImage is never called.
package apple.awt;

import java.awt.image.BufferedImage;

public class CImage {

	private CImage() {
	}

	public abstract static class HiDPIScaledImage extends BufferedImage {

		protected HiDPIScaledImage(int width, int height, int imageType) {
			super(width, height, imageType);
		}

		protected abstract void drawIntoImage(BufferedImage image, float scale);
	}
}
