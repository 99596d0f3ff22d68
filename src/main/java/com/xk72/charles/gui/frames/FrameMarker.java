package com.xk72.charles.gui.frames;

/**
 * Marker interface for frames.
 */
public interface FrameMarker {
}
