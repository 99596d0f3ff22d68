/*
 * Runs on the event thread after a log append. It scrolls the log pane to its end by asking for a
 * rectangle at the largest possible y, which lies past any real content, so the view moves as far
 * down as it can.
 */
package com.xk72.charles.gui.frames;

import java.awt.Rectangle;

final class ScrollToBottomTask implements Runnable {
  private LogOutputStream outputStream;

  ScrollToBottomTask(LogOutputStream outputStream) {
    this.outputStream = outputStream;
  }

  @Override
  public final void run() {
    outputStream.frame.logPane.scrollRectToVisible(new Rectangle(0, Integer.MAX_VALUE, 0, 0));
  }
}
