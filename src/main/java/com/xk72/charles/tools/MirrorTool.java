package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

/**
 * Tool that records traffic for selected locations under a save directory; it can only be
 * activated once a save path is set.
 */
public class MirrorTool extends AbstractFilterTool
{
   /** Creates the tool. */
   public MirrorTool()
   {
      super(CharlesContext.getInstance().getBundle().getString("tools.Mirror.name"));
   }
   
   @Override
   public KeyStroke getAccelerator()
   {
      // Menu shortcut key plus Alt plus I.
      return KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
   }
   
   /** {@inheritDoc} */
   @Override
   public boolean isActivatable()
   {
      // A null save path means no directory has been chosen; the configuration setter turns an
      // empty string into null, so this one check covers both.
      if (((MirrorTool$MirrorConfiguration)getConfiguration()).getSavePath() == null)
         return false;
      
      return true;
   }
   
   @Override
   public SettingsPanel getSettingsPanel()
   {
      return new MirrorTool$MySettingsPanel(this, getName());
   }
   
   @Override
   public boolean hasSettingsPanel()
   {
      return true;
   }
   
   @Override
   protected final CharlesToolFilter createFilter()
   {
      return new MirrorFilter(this);
   }
   
   @Override
   public Class<? extends Configuration> getConfigurationClass()
   {
      return MirrorTool$MirrorConfiguration.class;
   }
   
   /**
    * Returns true if the given {@link com.xk72.net.Location} is
    * one the user has selected for mirroring.
    * 
    * @param loc the {@link com.xk72.net.Location} to check
    * 
    * @return true if selected locations are not in use or the
    *         {@link com.xk72.net.Location} is selected, false otherwise
    */
   protected final boolean isLocationSelected(Location loc)
   {
      SelectedHostsToolConfiguration c = (SelectedHostsToolConfiguration)getConfiguration();
      
      if (c.isUseSelectedLocations())
         return com.xk72.net.LocationMatcher.matches(loc, c.getLocations().getLocationPatterns());
      
      return true;
   }
   
   private static int order = 200;
   static final Logger logger = Logger.getLogger(MirrorTool.class.getName());
}
