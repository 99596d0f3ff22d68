/*
 * Simple filter tool that installs a SwfRefererFilter and takes its name, blurb and help from the
 * bundle under tools.RefererEnhancement keys. It overrides no keyboard shortcut of its own.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;

import java.util.logging.Logger;

public class RefererEnhancementTool extends AbstractSimpleFilterTool
{
   private static int order = 100;
   static final Logger logger = Logger.getLogger(RefererEnhancementTool.class.getName());
   
   /** Creates the tool. */
   public RefererEnhancementTool()
   {
      super(CharlesContext.getInstance().getBundle().getString("tools.RefererEnhancement.name"));
   }
   
   @Override
   protected final CharlesToolFilter createFilter()
   {
      // Each call returns a new filter instance bound to this tool.
      return new SwfRefererFilter(this);
   }
   
   @Override
   protected final String getBlurb()
   {
      return context.getBundle().getString("tools.RefererEnhancement.blurb");
   }
   
   @Override
   protected final String getHelp()
   {
      return context.getBundle().getString("tools.RefererEnhancement.help");
   }
}
