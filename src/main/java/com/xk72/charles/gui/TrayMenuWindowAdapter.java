/*
 * Window adapter that relabels a tray menu item. It offers to show the application while the
 * window is iconified and to hide it once the window is deiconified.
 */
package com.xk72.charles.gui;

import java.awt.MenuItem;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class TrayMenuWindowAdapter extends WindowAdapter {
   private MenuItem menuItem;

   TrayMenuWindowAdapter(MenuItem menuItem) {
      this.menuItem = menuItem;
   }

   @Override
   public final void windowDeiconified(WindowEvent e) {
      menuItem.setLabel("Hide Charles");
   }

   @Override
   public final void windowIconified(WindowEvent e) {
      menuItem.setLabel("Show Charles");
   }
}
