/*
 * Requests a garbage collection through System.gc() on every mouse click, whatever the click
 * count.
 */
package com.xk72.charles.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class GcMouseListener extends MouseAdapter {
  private CharlesFrame frame;

  GcMouseListener(CharlesFrame frame) {
  }

  public final void mouseClicked(MouseEvent evt) {
    System.gc();
  }
}
