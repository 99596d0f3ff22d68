/*
 * Settings panel that edits the access control list: a one-column table of IP addresses or
 * subnets, plus a checkbox for prompting on unauthorized connections. getPanelConfiguration and
 * setPanelConfiguration move the checkbox state and the table rows to and from an
 * AccessControlConfiguration. configurationUpdated then asks the proxy manager to reload access
 * control. ACLTableModel holds the rows as plain strings.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.util.ListUtils;

import javax.swing.JCheckBox;

public class ACLSettingsPanel extends AbstractImportExportSettingsPanel<AccessControlConfiguration> {
   private final JCheckBox warn;
   private final ACLTableModel aclTableModel = new ACLTableModel(this);

   public ACLSettingsPanel() {
      super("Access Control");
      DialogPlacement aclTable = new DialogPlacement(this.aclTableModel);
      // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so at most one address row is selected at a
      // time.
      aclTable.getTable().setSelectionMode(0);
      aclTable.getTable().setShowGrid(true);
      aclTable.setTitle("This access control list determines who can use this Charles instance. The localhost (this machine) is always included. The default access control list is empty, meaning that no one can use Charles except from this computer.\n\nIf you would like to enable other machines to connect to this Charles instance enter IP addresses below, eg. 192.168.2.35 or fe80::7751:8349:cfe2:d2cc. You can also specify subnets, eg. 192.168.2.0/24 or fc00::/64.To allow anyone to access Charles enter 0.0.0.0/0 for IPv4 connections and ::/0 for IPv6.");
      aclTable.addTo(this);
      this.warn = new JCheckBox("Prompt to allow unauthorized connections");
      this.add(this.warn);
   }

   @Override
   protected AccessControlConfiguration getConfiguration() {
      return this.ctx.getConfiguration().getAccessControlConfiguration();
   }

   @Override
   protected AccessControlConfiguration newConfiguration() {
      return new AccessControlConfiguration();
   }

   @Override
   protected void getPanelConfiguration(AccessControlConfiguration acl) {
      acl.setWarn(this.warn.isSelected());
      // Rows are stored as the model holds them, already trimmed by setValueAt. A row that was
      // added and never edited stays the empty string from newRow().
      acl.setIpRanges(this.aclTableModel.getRows());
   }

   @Override
   protected void setPanelConfiguration(AccessControlConfiguration acl) {
      this.warn.setSelected(acl.isWarn());
      // The table receives the result of ListUtils.copyList rather than the configuration's own
      // list.
      this.aclTableModel.setRows(ListUtils.copyList(acl.getIpRanges()));
   }

   @Override
   protected void configurationUpdated() {
      this.ctx.getProxyManager().reloadAccessControl();
   }

   /**
    * The allowed addresses and ranges, one editable row each, e.g. 192.168.2.0/24.
    */
   static class ACLTableModel extends AbstractRowsTableModel<String> {
      private final ACLSettingsPanel panel;

      ACLTableModel(ACLSettingsPanel panel) {
         this.panel = panel;
      }

      @Override
      public String newRow() {
         // New rows start empty, and the user types the address into the cell.
         return "";
      }

      @Override
      public int getColumnCount() {
         return 1;
      }

      @Override
      public String getColumnName(int column) {
         return "IP Address";
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
         return getRowAt(rowIndex);
      }

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
         return true;
      }

      @Override
      public void setValueAt(Object value, int rowIndex, int columnIndex) {
         setRowAt(rowIndex, value != null ? value.toString().trim() : "");
      }
   }
}
