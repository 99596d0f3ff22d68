package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Rectangle;

class HexBodyViewerClosure extends HexAsciiTextPane {
  final HexBodyViewer viewer;

  HexBodyViewerClosure(HexBodyViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void scrollRectToVisible(Rectangle rectangle) {}
}
