/*
 * A log panel titled Error Log that behaves exactly like its base.
 */
package com.xk72.charles.gui.frames;

public class ErrorLogFrame extends LogFrame implements FrameMarker {
  public ErrorLogFrame() {
    super("Error Log");
  }
}
