/*
 * Repaints the table's header on every property change it is registered for; the event's contents
 * are not read.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;

final class EnabledChangeListener implements PropertyChangeListener {

   private JTable table;

   EnabledChangeListener(JTable table) {
      this.table = table;
   }

   @Override
   final public void propertyChange(PropertyChangeEvent event) {
      table.getTableHeader().repaint();
   }
}
