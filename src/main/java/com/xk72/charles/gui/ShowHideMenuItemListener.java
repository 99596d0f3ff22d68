/*
 * Relabels a menu item to match the watched component's visibility: "Show Charles" once it is
 * hidden and "Hide Charles" once it is shown.
 */
package com.xk72.charles.gui;

import java.awt.MenuItem;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ShowHideMenuItemListener extends ComponentAdapter {
  private MenuItem menuItem;

  ShowHideMenuItemListener(MenuItem menuItem) {
    super();
    this.menuItem = menuItem;
  }

  public final void componentHidden(ComponentEvent e) {
    menuItem.setLabel("Show Charles");
  }

  public final void componentShown(ComponentEvent e) {
    menuItem.setLabel("Hide Charles");
  }
}
