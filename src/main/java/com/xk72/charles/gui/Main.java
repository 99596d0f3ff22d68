package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.LicenseUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Desktop start: the splash, the look and feel and the main frame around the shared startup in
 * the base class. With -headless, or without a display, it starts exactly as the base class does.
 */
public class Main extends com.xk72.charles.Main {
   private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.Main");

   public static void main(String[] args) {
      new Main().execute(args);
   }

   @Override
   protected CharlesContext createContext() {
      // Headless runs use the base context, so no AppSettingsHolder, splash or frame exists.
      if (headless) {
         return super.createContext();
      }
      return new AppSettingsHolder();
   }

   @Override
   protected void beforeInit() {
      if (!headless) {
         AppSettingsHolder.getInstance().showSplash();
      }
   }

   @Override
   protected void beforeStart(CharlesContext context) {
      if (!headless) {
         // Blocks until the display fonts are applied on the event thread. A failure there is only
         // logged, and startup goes on.
         runAndWait(new DisplayFontApplier(this, context));
      }
   }

   @Override
   protected void showSharewareNotice() {
      if (!headless) {
         // Shown as a status line before the base class notice runs.
         CharlesContext.getInstance().status("Charles is shareware. If you continue using Charles you must pay the shareware fee.");
      }
      super.showSharewareNotice();
   }

   @Override
   protected void showRegistration() {
      if (!headless) {
         CharlesContext.getInstance().status("Registered to: " + LicenseUtil.getAdminUserName());
      }
      super.showRegistration();
   }

   /**
    * The main frame is built on the event thread once the proxy has started; FrameStartup then
    * applies the startup configuration through runStartup.
    */
   @Override
   public void applyStartupConfiguration(CharlesContext context) {
      if (headless) {
         super.applyStartupConfiguration(context);
         return;
      }
      // A failed or interrupted frame build ends the process with status 1.
      if (!runAndWait(new FrameStartup(this, context))) {
         context.exit(1, true);
      }
   }

   /**
    * Called from FrameStartup on the event thread. The splash closes only after the base
    * configuration is applied.
    */
   final void runStartup(CharlesContext context) {
      super.applyStartupConfiguration(context);
      AppSettingsHolder.getInstance().closeSplash();
   }

   @Override
   public void openFiles(CharlesContext context, List<String> files) {
      if (headless) {
         super.openFiles(context, files);
         return;
      }
      // Not waited for: the files open later on the event thread.
      SwingUtilities.invokeLater(new MainRunnable(this, context, files));
   }

   final void runOpenFiles(CharlesContext context, List<String> files) {
      super.openFiles(context, files);
   }

   /**
    * Runs the task on the event thread and waits for it; false if it failed.
    */
   private static boolean runAndWait(Runnable runnable) {
      try {
         SwingUtilities.invokeAndWait(runnable);
         return true;
      } catch (InterruptedException e) {
         // Restores the interrupt flag so callers can still see it.
         Thread.currentThread().interrupt();
      } catch (InvocationTargetException e) {
         // Logs getCause, the task's own exception, rather than the wrapper.
         logger.log(Level.SEVERE, "Failed to start the user interface", e.getCause());
      }
      return false;
   }
}
