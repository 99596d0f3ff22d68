/*
 * On a click count above one, sets the startup configuration's logging level to null; single
 * clicks do nothing.
 */
package com.xk72.charles.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LoggingLevelMouseListener extends MouseAdapter {
  private CharlesFrame frame;

  LoggingLevelMouseListener(CharlesFrame frame) {
    this.frame = frame;
  }

  public final void mouseClicked(MouseEvent evt) {
    if (evt.getClickCount() > 1) {
      frame.ctx.getConfiguration().getStartupConfiguration().setLoggingLevel(null);
    }
  }
}
