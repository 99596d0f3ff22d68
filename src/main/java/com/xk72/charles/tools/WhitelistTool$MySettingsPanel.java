package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;

import javax.swing.JComboBox;
import javax.swing.JLabel;

class WhitelistTool$MySettingsPanel extends EnabledToolSettingsPanel<WhitelistTool$WhitelistConfiguration>
{
   public WhitelistTool$MySettingsPanel(WhitelistTool owner, String name)
   {
      super(name, CharlesContext.getInstance().getBundle().getString("tools.Whitelist.blurb"));
      this.owner = owner;
         
      setHelp(ctx.getBundle().getString("tools.Whitelist.help"));
         
      // The item order sets the stored action value: 0 drops the connection, 1 returns a 403
      // response.
      actionSelector = new JComboBox<>();
      actionSelector.addItem("Drop connection");
      actionSelector.addItem("Return 403 response");
         
      @SuppressWarnings("serial")
      EnableAwareJPanel panel = new EnableAwareJPanel(LayoutFactory.createFormLayout(null));
         
      panel.add(new JLabel("Blocking action:"));
      panel.add(actionSelector);
         
      pMode.addEnabledComponent(panel, false);
         
      add(panel);
         
      hostsTable = new LocationsTableHelper();
      // The hosts table is enabled and disabled together with the mode selector.
      pMode.addEnabledTable(hostsTable);
         
      hostsTable.addTo(this);         
   }
      
   @Override
   protected WhitelistTool$WhitelistConfiguration getConfiguration()
   {
      return (WhitelistTool$WhitelistConfiguration)owner.getConfiguration();
   }
      
   @Override
   protected WhitelistTool$WhitelistConfiguration newConfiguration()
   {
      return new WhitelistTool$WhitelistConfiguration();
   }
      
   @Override
   protected void configurationUpdated()
   {
      owner.update();
   }
      
   @Override
   protected void populate(WhitelistTool$WhitelistConfiguration config)
   {
      // The combo index is stored as the action, so reordering the items changes the meaning of
      // saved values.
      config.setAction(actionSelector.getSelectedIndex());
         
      LocationPatternConfiguration locConfig = new LocationPatternConfiguration(hostsTable.getModel().getRows());
      config.setLocations(locConfig);
   }
      
   @Override
   protected void importConfiguration(WhitelistTool$WhitelistConfiguration config)
   {         
      // A stored action outside 0 to 1 makes setSelectedIndex throw.
      actionSelector.setSelectedIndex(config.getAction());
         
      hostsTable.getModel().setRows(com.xk72.util.ListUtils.copyList(config.getLocations().getLocationPatterns()));         
   }
      
   private final JComboBox<String> actionSelector;
   private final LocationsTableHelper hostsTable;   
   private final WhitelistTool owner;
}
