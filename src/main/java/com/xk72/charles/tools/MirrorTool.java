/*
 * Defines a filter tool configured with a save directory, optionally limited to the locations the
 * user selects. createFilter builds a MirrorFilter around the tool, and MySettingsPanel reads and
 * writes a MirrorConfiguration that holds the save path plus the inherited selected-hosts
 * settings. The path gates the tool in three places: isActivatable refuses activation without it,
 * MirrorConfiguration reports itself disabled without it, and preSave rejects a missing path or
 * one that is not a directory while the mode control is enabled.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.SelectedHostsToolSettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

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
      return KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
   }
   
   /** {@inheritDoc} */
   @Override
   public boolean isActivatable()
   {
      // Because setSavePath stores an empty string as null, a blank path also fails this check.
      if (((MirrorConfiguration)getConfiguration()).getSavePath() == null)
         return false;
      
      return true;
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
   protected final CharlesToolFilter createFilter()
   {
      return new MirrorFilter(this);
   }
   
   @Override
   public Class<? extends Configuration> getConfigurationClass()
   {
      return MirrorConfiguration.class;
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
      
      // When selection is off, every location counts as selected.
      if (c.isUseSelectedLocations())
         return com.xk72.net.LocationMatcher.matches(loc, c.getLocations().getLocationPatterns());
      
      return true;
   }
   
   private static int order = 200;
   static final Logger logger = Logger.getLogger(MirrorTool.class.getName());

   @XStreamAlias("mirror")
   public static class MirrorConfiguration extends com.xk72.charles.tools.lib.SelectedHostsToolConfiguration
   {
      @Override
      public boolean isToolEnabled()
      {
         // A stored enabled flag with no path still reads as disabled, so clearing the path turns
         // the tool off without touching the flag.
         return super.isToolEnabled() && savePath != null;
      }

      public String getSavePath()
      {
         return savePath;
      }

      public void setSavePath(String savePath)
      {
         // Normalises empty text to null, e.g. setSavePath("") stores null, so a blank field is
         // treated the same as no path.
         if (savePath != null && savePath.length() == 0)
            savePath = null;

         this.savePath = savePath;
      }

      private String savePath;
   }

   static class MySettingsPanel extends SelectedHostsToolSettingsPanel<MirrorConfiguration>
   {
      public MySettingsPanel(MirrorTool owner, String name)
      {
         super(name, CharlesContext.getInstance().getBundle().getString("tools.Mirror.blurb"));
         this.owner = owner;

         setHelp(ctx.getBundle().getString("tools.Mirror.help"));
         init();
      }

      @Override
      protected MirrorConfiguration getConfiguration()
      {
         return (MirrorConfiguration)owner.getConfiguration();
      }

      @Override
      protected MirrorConfiguration newConfiguration()
      {
         return new MirrorConfiguration();
      }

      @Override
      public boolean preSave() throws SettingsException
      {
         // The path checks run only while pMode reports enabled, so a disabled tool can be saved
         // with any path or none.
         if (pMode.isEnabled())
         {
            if (tfPath.getText() == null || tfPath.getText().length() == 0)
               throw new SettingsException(null, "Please choose a directory to save to before enabling the Mirror tool.");

            // A relative path such as "out" is resolved by File against the process working
            // directory.
            File path = new File(tfPath.getText());

            if (!path.exists())
               throw new SettingsException(null, "The chosen save directory does not exist.");

            if (!path.isDirectory())
               throw new SettingsException(null, "The chosen save directory exists but is not a directory.");
         }

         // The superclass save step is reached only after the path checks pass.
         return super.preSave();
      }

      @SuppressWarnings("serial")
      @Override
      protected void afterModePanel()
      {
         EnableAwareJPanel panel = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow][]"));

         panel.add(new JLabel("Save to:"));

         tfPath = new JTextField();
         panel.add(tfPath);

         JButton btn = new JButton("Choose\u2026");
         btn.addActionListener(new PathChooserListener(this));
         panel.add(btn);

         pMode.bindComponentEnabled(panel, false);

         add(panel);
      }

      @Override
      protected void configurationUpdated()
      {
         owner.update();
      }

      @Override
      protected void getPanelConfiguration(MirrorConfiguration config)
      {
         super.getPanelConfiguration(config);
         // Goes through setSavePath, so an empty field is stored as null and the configuration
         // then reads as disabled.
         config.setSavePath(tfPath.getText());
      }

      @Override
      protected void setPanelConfiguration(MirrorConfiguration config)
      {
         super.setPanelConfiguration(config);
         // A null path leaves the text field empty.
         tfPath.setText(config.getSavePath());
      }

      JTextField tfPath;
      private final MirrorTool owner;
   }
}
