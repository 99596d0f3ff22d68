/*
 * Image observer that records when loading has ended and wakes a thread waiting on this object. An
 * error, an abort or a complete image all count as ended.
 */
package com.xk72.lib;

import java.awt.Image;
import java.awt.image.ImageObserver;

public final class ImageLoadObserver
        implements ImageObserver {

    private boolean finished;

    public final synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        if ((infoflags & ImageObserver.ERROR) != 0
                || (infoflags & ImageObserver.ABORT) != 0
                || (infoflags & ImageObserver.ALLBITS) != 0) {
            finished = true;
            // Wakes one thread blocked in wait on this observer; a waiter must hold this object's
            // lock and check getFinished first, or it can miss a notify sent earlier.
            notify();
            // Returning false tells AWT no more updates are needed for this image.
            return false;
        } else {
            return true;
        }
    }

    public final boolean getFinished() {
        return finished;
    }

}
