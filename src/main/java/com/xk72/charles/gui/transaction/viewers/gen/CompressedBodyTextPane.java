/*
 * Hex and ASCII text pane for the compressed body viewer that ignores every scrollRectToVisible
 * request, so it never scrolls itself.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Rectangle;

class CompressedBodyTextPane extends HexAsciiTextPane {
  final CompressedBodyViewer viewer;

  CompressedBodyTextPane(CompressedBodyViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void scrollRectToVisible(Rectangle rectangle) {}
}
