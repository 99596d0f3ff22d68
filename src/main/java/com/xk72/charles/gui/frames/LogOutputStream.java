/*
 * Collects bytes written to a standard stream until a newline arrives, then appends the whole line
 * to the log pane with a timestamp and a tab in front. The pane scrolls only if the view was
 * already within 50 pixels of the bottom, so a user reading older lines is not pulled away.
 */
package com.xk72.charles.gui.frames;

import java.awt.Rectangle;
import java.io.OutputStream;
import java.util.Date;

import javax.swing.SwingUtilities;

final class LogOutputStream extends OutputStream {
  private final StringBuffer buffer = new StringBuffer();
  final LogFrame frame;


  LogOutputStream(LogFrame frame) {
    this.frame = frame;
  }

  /**
   * Each byte is taken as one character. The buffer is emptied only after a newline, so a partial
   * line waits for more output.
   */
  public final void write(int b) {
    buffer.append((char) b);
    if (b == '\n') {
      buffer.insert(0, "\t");
      buffer.insert(0, frame.sdf.format(new Date()));

      synchronized (frame.logPane) {
        boolean wasAtEnd = false;
        Rectangle visRect = frame.logPane.getVisibleRect();
        // Example: with a pane height of 1000 and a view from 900 to 960, the bottom edge 960 is
        // at least 950, so the pane counts as being at the end.
        if (visRect.y + visRect.height >= frame.logPane.getHeight() - 50) {
          wasAtEnd = true;
        }

        frame.logPane.append(buffer.toString());
        if (wasAtEnd) {
          SwingUtilities.invokeLater(new ScrollToBottomTask(this));
        }
      }
      buffer.setLength(0);
    }
  }
}
