/*
 * Runnable that reads the display font name and size from the user-interface configuration and
 * reinstalls the look and feel with them.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.UIUtils;

final class DisplayFontApplier implements Runnable {
   private Main main;
   private CharlesContext context;

   DisplayFontApplier(Main main, CharlesContext context) {
      this.context = context;
   }

   @Override
   public final void run() {
      // The configuration is read when the task runs, so the font values current at that moment
      // are the ones applied.
      UserInterfaceConfiguration ui = context.getConfiguration().getUserInterfaceConfiguration();
      UIUtils.installLookAndFeel(ui.getDisplayFont(), ui.getDisplayFontSize());
   }
}
