/*
 * Property-change listener that ticks a checkbox and swaps the tray image according to whether the
 * property's new value is non-null.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.awt.TrayIcon;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class TrayStateUpdater implements PropertyChangeListener {
   private CheckboxMenuItem menuItem;
   private TrayIcon trayIcon;

   TrayStateUpdater(CheckboxMenuItem menuItem, TrayIcon trayIcon) {
      this.menuItem = menuItem;
      this.trayIcon = trayIcon;
   }

   @Override
   public final void propertyChange(PropertyChangeEvent evt) {
      // Any non-null value counts as selected, including Boolean.FALSE.
      boolean selected = evt.getNewValue() != null;
      menuItem.setState(selected);
      trayIcon.setImage(TrayIconSupport.getTrayImage(selected));
   }
}
