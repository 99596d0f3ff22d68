package com.xk72.charles.gui.settings;

import javax.swing.table.AbstractTableModel;

/**
 * Two-column model of the protocols table: an active checkbox and the protocol name.
 */
class ExternalProxySettingsPanel$ProxyTypesTableModel extends AbstractTableModel {
   final ExternalProxySettingsPanel owner;

   public ExternalProxySettingsPanel$ProxyTypesTableModel(ExternalProxySettingsPanel externalProxySettingsPanel) {
      this.owner = externalProxySettingsPanel;
   }

   @Override
   public int getColumnCount() {
      return 2;
   }

   @Override
   public int getRowCount() {
      // One row per protocol id, matching the three working configs.
      return ExternalProxySettingsPanel.protocolIds.length;
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      switch(columnIndex) {
      case 0:
         // Column 0 reflects and sets the active flag on the working config directly.
         if (this.owner.configs[rowIndex].isActive()) {
            return Boolean.TRUE;
         }

         return Boolean.FALSE;
      case 1:
         return ExternalProxySettingsPanel.protocolNames[rowIndex];
      default:
         return null;
      }
   }

   @Override
   public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      switch(columnIndex) {
      case 0:
         // Column 0 is the only editable one, so the value is always a Boolean here.
         this.owner.configs[rowIndex].setActive((Boolean)aValue);
      }

   }

   @Override
   public Class<?> getColumnClass(int columnIndex) {
      switch(columnIndex) {
      case 0:
         return Boolean.class;
      case 1:
         return String.class;
      default:
         return null;
      }
   }

   @Override
   public boolean isCellEditable(int rowIndex, int columnIndex) {
      switch(columnIndex) {
      case 0:
         return true;
      default:
         return false;
      }
   }
}
