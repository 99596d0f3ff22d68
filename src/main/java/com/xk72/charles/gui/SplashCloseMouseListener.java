/*
 * Closes the splash window when a mouse button is released over the component this listener is
 * attached to.
 */
package com.xk72.charles.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SplashCloseMouseListener extends MouseAdapter {
  private SplashWindow window;

  SplashCloseMouseListener(SplashWindow window) {
    super();
    this.window = window;
  }

  public final void mouseReleased(MouseEvent mouseEvent) {
    window.close();
  }
}
