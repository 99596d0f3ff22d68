/*
 * Simple filter tool bound to the menu modifier plus Alt plus N, whose filter is a
 * NoCachingFilter. Its name, blurb and help text all come from the localised bundle under
 * tools.NoCaching keys.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class NoCachingTool extends AbstractSimpleFilterTool
{
   @Override
   public KeyStroke getAccelerator()
   {
      return KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
   }
   
   /** Creates the tool. */   
   public NoCachingTool()
   {
      super(CharlesContext.getInstance().getBundle().getString("tools.NoCaching.name"));
   }
   
   @Override
   protected final CharlesToolFilter createFilter()
   {
      return new NoCachingFilter(this);
   }
   
   @Override
   protected final String getBlurb()
   {
      // The blurb and help are looked up in the inherited context's bundle on each call rather
      // than stored.
      return context.getBundle().getString("tools.NoCaching.blurb");
   }
   
   @Override
   protected final String getHelp()
   {
      return context.getBundle().getString("tools.NoCaching.help");
   }
   
   private static int order = 100;
}
