package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * {@link PropertyChangeListener} that listens to the selected tool 
 * configuration, and enables the selected locations.
 */
final class ToolConfigListener implements PropertyChangeListener
{
   /**
    * Creates the {@link ToolConfigListener}.
    *
    * @param tool the tool whose configuration is watched
    */
   ToolConfigListener(AbstractLocationSelectingTool tool)
   {
      this.tool = tool;
   }

   @Override
   public final void propertyChange(PropertyChangeEvent event)
   {
      SelectedHostsToolConfiguration config = (SelectedHostsToolConfiguration)tool.getConfiguration();
      
      // Changes made while the tool is disabled are not pushed to the proxy.
      if (!config.isToolEnabled())
         return;
      
      tool.context.getProxyManager().updateLocations(config.getLocations().getLocationPatterns());
   }
   
   private AbstractLocationSelectingTool tool;
}
