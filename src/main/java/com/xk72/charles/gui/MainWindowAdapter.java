/*
 * Window adapter for the main frame. Closing the window exits through the context with status 0,
 * and minimising can hide the frame.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.win32.Win32Libraries;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class MainWindowAdapter extends WindowAdapter {
   private CharlesFrame frame;
   private CharlesContext context;

   MainWindowAdapter(CharlesFrame frame, CharlesContext context) {
      this.frame = frame;
      this.context = context;
   }

   @Override
   public final void windowClosing(WindowEvent e) {
      context.exit(0, false);
   }

   @Override
   public final void windowIconified(WindowEvent e) {
      // The frame is hidden only when minimise-to-tray is set, the system tray is supported and
      // the Win32 libraries are loaded; otherwise it stays minimised normally.
      if (context.getConfiguration().getUserInterfaceConfiguration().isMinimiseToTray() && TrayIconSupport.isTraySupported() && Win32Libraries.isWin32Loaded()) {
         frame.setVisible(false);
      }
   }
}
