/*
 * Defines a location-selecting tool whose configuration stores the selected locations and an
 * action code. MySettingsPanel offers a two-item combo, whose selected index is stored directly as
 * the action, and a table of location patterns. populate copies both values from the widgets into
 * a configuration, importConfiguration copies them back, and configurationUpdated makes the tool
 * refresh. createFilter supplies a WhitelistFilter built around the tool.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

public class WhitelistTool extends AbstractLocationSelectingTool
{
   private static int order = 60;
   
   /** Creates the tool. */   
   public WhitelistTool()
   {
      super(CharlesContext.getInstance().getBundle().getString("tools.Whitelist.name"));
   }
   
   @Override
   public KeyStroke getAccelerator()
   {
      // The shortcut is the platform menu modifier plus Alt plus W.
      return KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
   }
   
   @Override
   public SettingsPanel getSettingsPanel()
   {
      return new MySettingsPanel(this, getName());
   }
   
   @Override
   public boolean hasSettingsPanel()
   {
      return true;
   }
   
   @Override
   public Class<? extends Configuration> getConfigurationClass()
   {
      return WhitelistConfiguration.class;
   }
   
   @Override
   protected final boolean isConfigEnabled(EnabledToolConfiguration config)
   {
      // The tool counts as enabled exactly when the configuration flag is set; no other condition
      // applies.
      return config.isToolEnabled();
   }
   
   @Override
   protected final CharlesToolFilter createFilter()
   {
      return new WhitelistFilter(this);
   }

   /**
    * The action taken on a refused request: 0 drops the connection, 1 returns a 403 response.
    */
   @XStreamAlias("whitelist")
   public static class WhitelistConfiguration extends SelectedHostsToolConfiguration
   {
      public int getAction()
      {
         return action;
      }

      public void setAction(int action)
      {
         this.action = action;
      }

      /**
       * New configurations start at 1, so the combo opens on its second item unless a saved value
       * replaces it.
       */
      private int action = 1;
   }

   static class MySettingsPanel extends EnabledToolSettingsPanel<WhitelistConfiguration>
   {
      public MySettingsPanel(WhitelistTool owner, String name)
      {
         super(name, CharlesContext.getInstance().getBundle().getString("tools.Whitelist.blurb"));
         this.owner = owner;

         setHelp(ctx.getBundle().getString("tools.Whitelist.help"));

         // The item order fixes the stored codes, so reordering or inserting items changes the
         // meaning of every saved action.
         actionSelector = new JComboBox<>();
         actionSelector.addItem("Drop connection");
         actionSelector.addItem("Return 403 response");

         @SuppressWarnings("serial")
         EnableAwareJPanel panel = new EnableAwareJPanel(LayoutFactory.labelLayout(null));

         panel.add(new JLabel("Blocking action:"));
         panel.add(actionSelector);

         // The action row and the hosts table are both bound to pMode, so their enabled state
         // follows the same mode control.
         pMode.bindComponentEnabled(panel, false);

         add(panel);

         hostsTable = new LocationsTableHelper();
         pMode.bindEnabledState(hostsTable);

         hostsTable.addTo(this);         
      }

      @Override
      protected WhitelistConfiguration getConfiguration()
      {
         return (WhitelistConfiguration)owner.getConfiguration();
      }

      @Override
      protected WhitelistConfiguration newConfiguration()
      {
         return new WhitelistConfiguration();
      }

      @Override
      protected void configurationUpdated()
      {
         owner.update();
      }

      @Override
      protected void populate(WhitelistConfiguration config)
      {
         // The combo index is stored as the action code, e.g. choosing "Drop connection" stores 0.
         config.setAction(actionSelector.getSelectedIndex());

         // Each save builds a new location configuration from the current table rows, replacing
         // the previous one rather than editing it.
         LocationPatternConfiguration locConfig = new LocationPatternConfiguration(hostsTable.getModel().getRows());
         config.setLocations(locConfig);
      }

      @Override
      protected void importConfiguration(WhitelistConfiguration config)
      {         
         // JComboBox.setSelectedIndex throws IllegalArgumentException for an index outside -1 to
         // 1, for example a stored action of 2.
         actionSelector.setSelectedIndex(config.getAction());

         // The table's rows are read back into a new LocationPatternConfiguration only when
         // populate runs.
         hostsTable.getModel().setRows(com.xk72.util.ListUtils.copyList(config.getLocations().getLocationPatterns()));         
      }

      private final JComboBox<String> actionSelector;
      private final LocationsTableHelper hostsTable;   
      private final WhitelistTool owner;
   }
}
