package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.tools.gui.SelectedHostsToolSettingsPanel;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Settings panel for the mirror tool, adding a save directory row below the mode controls.
 */
class MirrorTool$MySettingsPanel extends SelectedHostsToolSettingsPanel<MirrorTool$MirrorConfiguration>
{
   public MirrorTool$MySettingsPanel(MirrorTool owner, String name)
   {
      super(name, CharlesContext.getInstance().getBundle().getString("tools.Mirror.blurb"));
      this.owner = owner;
         
      // ctx is set by the superclass constructor, so it is usable here after super().
      setHelp(ctx.getBundle().getString("tools.Mirror.help"));
      // init() runs after owner is assigned, since building the panel may reach the owner's
      // configuration.
      init();
   }
      
   @Override
   protected MirrorTool$MirrorConfiguration getConfiguration()
   {
      return (MirrorTool$MirrorConfiguration)owner.getConfiguration();
   }
      
   @Override
   protected MirrorTool$MirrorConfiguration newConfiguration()
   {
      return new MirrorTool$MirrorConfiguration();
   }
      
   @Override
   public boolean preSave() throws SettingsException
   {
      // The directory is checked only when the mode is enabled, so a blank or missing path can
      // still be saved while the tool is off.
      if (pMode.isModeEnabled())
      {
         if (tfPath.getText() == null || tfPath.getText().length() == 0)
            throw new SettingsException(null, "Please choose a directory to save to before enabling the Mirror tool.");
            
         // Only existence and being a directory are checked; whether the directory is writable is
         // not.
         File path = new File(tfPath.getText());
            
         if (!path.exists())
            throw new SettingsException(null, "The chosen save directory does not exist.");
            
         if (!path.isDirectory())
            throw new SettingsException(null, "The chosen save directory exists but is not a directory.");
      }
         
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
      btn.addActionListener(new ChooseDirectoryListener(this));
      panel.add(btn);
         
      // The path row is enabled and disabled together with the mode selector.
      pMode.addEnabledComponent(panel, false);
         
      add(panel);
   }
      
   @Override
   protected void configurationUpdated()
   {
      owner.update();
   }
      
   @Override
   protected void getPanelConfiguration(MirrorTool$MirrorConfiguration config)
   {
      super.getPanelConfiguration(config);
      // An empty text field becomes a null save path through setSavePath.
      config.setSavePath(tfPath.getText());
   }
      
   @Override
   protected void setPanelConfiguration(MirrorTool$MirrorConfiguration config)
   {
      super.setPanelConfiguration(config);
      tfPath.setText(config.getSavePath());
   }
      
   JTextField tfPath;
   private final MirrorTool owner;
}
