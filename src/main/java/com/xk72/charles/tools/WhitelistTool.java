package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Tool that filters traffic by a list of locations, with a choice of blocking action.
 */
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
      // Menu shortcut key plus Alt plus W.
      return KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
   }
   
   @Override
   public SettingsPanel getSettingsPanel()
   {
      return new WhitelistTool$MySettingsPanel(this, getName());
   }
   
   @Override
   public boolean hasSettingsPanel()
   {
      return true;
   }
   
   @Override
   public Class<? extends Configuration> getConfigurationClass()
   {
      return WhitelistTool$WhitelistConfiguration.class;
   }
   
   @Override
   protected final boolean accepts(EnabledToolConfiguration config)
   {
      // Only an enabled configuration is accepted.
      return config.isToolEnabled();
   }
   
   @Override
   protected final CharlesToolFilter createFilter()
   {
      return new WhitelistFilter(this);
   }
}
