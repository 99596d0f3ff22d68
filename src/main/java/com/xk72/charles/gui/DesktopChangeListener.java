/*
 * On every selection change of the frame's desktop, passes the newly selected component to
 * CharlesFrame.updateDesktop; a selected component that is not a ClosableComponent throws
 * ClassCastException.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ClosableComponent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class DesktopChangeListener implements ChangeListener {
  private CharlesFrame frame;

  DesktopChangeListener(CharlesFrame frameToListen) {
    this.frame = frameToListen;
  }

  public final void stateChanged(ChangeEvent event) {
    final ClosableComponent selectedComponent = (ClosableComponent) frame.desktop.getSelectedComponent();
    CharlesFrame.updateDesktop(frame, selectedComponent);
  }
}
