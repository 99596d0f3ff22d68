/*
 * Mirrors a "proxyEnabled" property onto a checkbox menu item and ignores events for any other
 * property; the new value must be a non-null Boolean.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ProxyEnabledMenuItemListener implements PropertyChangeListener {
  private CheckboxMenuItem menuItem;

  ProxyEnabledMenuItemListener(CheckboxMenuItem menuItem) {
    this.menuItem = menuItem;
  }

  public final void propertyChange(PropertyChangeEvent event) {
    if (event.getPropertyName().equals("proxyEnabled")) {
      menuItem.setState(((Boolean) event.getNewValue()).booleanValue());
    }
  }
}
