/*
 * Calls reselect on the frame on every tab change, so the current content is set again for the tab
 * now shown.
 */
package com.xk72.charles.gui.transaction.frames;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TabChangeListener implements ChangeListener {

  private AbstractTabbedModelViewFrame frame;

  TabChangeListener(AbstractTabbedModelViewFrame transactionFrame) {
    frame = transactionFrame;
  }

  @Override
  public final void stateChanged(ChangeEvent changeEvent) {
    frame.reselect();
  }
}
