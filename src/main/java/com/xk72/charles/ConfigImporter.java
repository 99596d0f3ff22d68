/*
 * Applies an image filter to plain and multi-resolution images. filterImage sends multi-resolution
 * images through mapImage, which rebuilds the image from each variant it knows how to reach, and
 * sends anything else straight to filterSingleImage. filterSingleImage creates the filtered image
 * and blocks the calling thread until its width is known, or until onImageInfo reports that the
 * image finished loading or aborted. The shared boolean array is both the done flag and the
 * monitor on which the waiting thread and the observer meet.
 */
package com.xk72.charles;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MultiResolutionImage;
import java.util.function.Function;

import sun.awt.image.MultiResolutionCachedImage;
import sun.awt.image.MultiResolutionToolkitImage;

/**
 * Helpers that filter single and multi-resolution images.
 */
public class ConfigImporter {

    public ConfigImporter() {
    }

    /**
     * Wraps two existing images in one toolkit multi-resolution image; the first argument is the
     * unscaled form and the second the scaled form.
     */
    public static Image createMultiResolution(Image unscaled, Image scaled) {
        return new MultiResolutionToolkitImage(unscaled, scaled);
    }

    public static Image filterImage(Image image, ImageFilter filter) {
        if ((Object) image instanceof MultiResolutionImage) {
            return mapImage(image, (Image img) -> filterSingleImage(img, filter));
        } else {
            return filterSingleImage(image, filter);
        }
    }

    static Image filterSingleImage(Image image, ImageFilter filter) {
        ImageProducer producer = new FilteredImageSource(image.getSource(), filter);
        Image resultImage = Toolkit.getDefaultToolkit().createImage(producer);
        // The one-element array lets the observer lambda change the flag, and it also serves as
        // the lock for wait and notify.
        final boolean[] loadedCapture = {false};

        ImageObserver observer = (Image img, int infoflags,
                                  int x, int y, int width, int height) -> {
            return onImageInfo(loadedCapture, img, infoflags,
                               x, y, width, height);
        };

        // wait until the filtered image is fully loaded or aborted
        synchronized (loadedCapture) {
            // getWidth registers the observer and starts production; the loop ends as soon as a
            // width other than -1 is known, even before all pixels arrive.
            while (!loadedCapture[0] && resultImage.getWidth(observer) == -1) {
                try {
                    loadedCapture.wait();
                } catch (InterruptedException ignore) {
                    // On interrupt the wait stops and the image is returned even if it is not yet
                    // complete.
                    break;
                }
            }
        }
        return resultImage;
    }

    public static Image mapImage(Image image,
                                 Function<Image, Image> fn) {
        if (image instanceof MultiResolutionCachedImage) {
            MultiResolutionCachedImage mrImage = (MultiResolutionCachedImage) image;
            return mrImage.map(fn::apply);
        } else if (image instanceof MultiResolutionToolkitImage) {
            MultiResolutionToolkitImage mrImage = (MultiResolutionToolkitImage) image;
            // The variant returned by getResolutionVariant gets the same function, and it becomes
            // the second, scaled argument of the new image.
            Image lowResImage = mrImage.getResolutionVariant();
            return new MultiResolutionToolkitImage(fn.apply(mrImage),
                                                   fn.apply(lowResImage));
        } else {
            return fn.apply(image);
        }
    }

    static boolean onImageInfo(boolean[] loadedCapture, Image img1,
                               int infoflags,
                               int x, int y, int width, int height) {
        // Example: ALLBITS with width 16 and height 16 ends the wait, but ALLBITS while width is
        // still -1 keeps waiting; ABORT ends it at any size.
        if (((width != -1 && height != -1)
                && (infoflags & ImageObserver.ALLBITS) != 0)
                || ((infoflags & ImageObserver.ABORT) != 0)) {
            synchronized (loadedCapture) {
                loadedCapture[0] = true;
                loadedCapture.notify();
            }
            // Returning false tells the image producer this observer needs no further updates.
            return false;
        }
        return true;
    }
}
