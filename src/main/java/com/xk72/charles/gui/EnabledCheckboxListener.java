/*
 * Keeps a checkbox menu item in step with an "enabled" property; other property names are ignored,
 * and the new value must be a non-null Boolean.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class EnabledCheckboxListener implements PropertyChangeListener {
  private CheckboxMenuItem menuItem;

  EnabledCheckboxListener(CheckboxMenuItem menuItem) {
    this.menuItem = menuItem;
  }

  public final void propertyChange(PropertyChangeEvent event) {
    if (event.getPropertyName().equals("enabled")) {
      menuItem.setState(((Boolean) event.getNewValue()).booleanValue());
    }
  }
}
