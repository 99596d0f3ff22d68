package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The alias sets the element name used when this configuration is stored as XML.
 */
@XStreamAlias("mirror")
public class MirrorTool$MirrorConfiguration extends com.xk72.charles.tools.lib.SelectedHostsToolConfiguration
{
   @Override
   public boolean isToolEnabled()
   {
      // The tool is reported enabled only when it is switched on and has a save path.
      return super.isToolEnabled() && savePath != null;
   }
   
   public String getSavePath()
   {
      return savePath;
   }
   
   public void setSavePath(String savePath)
   {
      // An empty path is stored as null so getters and isActivatable need only test for null.
      if (savePath != null && savePath.length() == 0)
         savePath = null;
      
      this.savePath = savePath;
   }
   
   private String savePath;
}
