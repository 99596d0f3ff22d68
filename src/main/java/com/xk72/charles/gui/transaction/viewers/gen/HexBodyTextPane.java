/*
 * Hex and ASCII text pane for the hex body viewer that ignores every scrollRectToVisible request,
 * so it never scrolls itself.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Rectangle;

class HexBodyTextPane extends HexAsciiTextPane {
  final HexBodyViewer viewer;

  HexBodyTextPane(HexBodyViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void scrollRectToVisible(Rectangle rectangle) {}
}
