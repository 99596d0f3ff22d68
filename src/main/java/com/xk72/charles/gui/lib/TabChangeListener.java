/*
 * Whenever the tab selection changes, passes the newly selected index to the static
 * TabbedDesktopPane.selectFrameAt together with the owning pane.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TabChangeListener implements ChangeListener {

   private TabbedDesktopPane tabbedPane;

   TabChangeListener(TabbedDesktopPane tabbedPane) {
      this.tabbedPane = tabbedPane;
   }

   @Override
   final public void stateChanged(ChangeEvent e) {
      // Swing reports -1 here when no tab is selected; that value is passed on unchanged.
      int index = tabbedPane.tabbedPane.getSelectedIndex();
      TabbedDesktopPane.selectFrameAt(tabbedPane, index);
   }
}
