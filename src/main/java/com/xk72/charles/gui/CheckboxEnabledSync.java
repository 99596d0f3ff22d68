/*
 * Property-change listener that copies the new value of an "enabled" property onto the checked
 * state of an AWT checkbox menu item.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class CheckboxEnabledSync implements PropertyChangeListener {
   private CheckboxMenuItem menuItem;

   CheckboxEnabledSync(CheckboxMenuItem menuItem) {
      this.menuItem = menuItem;
   }

   @Override
   public final void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("enabled")) {
         // Events for other property names are ignored, and the new value must be a non-null
         // Boolean for this unboxing cast.
         menuItem.setState((Boolean) evt.getNewValue());
      }
   }
}
