/*
 * Keeps at most one system tray icon per process, guarded by the static installed field under the
 * class lock. install builds an AWT popup menu whose check items show and switch recording,
 * throttling, breakpoints, the external proxy and the system and browser proxy settings. It adds
 * the icon to the tray and records the icon and the frame listeners in a TrayIconListeners holder.
 * uninstall detaches those same instances and clears the field, so install can run again.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.macos.AppEventListenerHandle;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.win32.Win32ProxyManager;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

/**
 * The system tray icon with its menu of show/hide, the proxy switches and quit. The icon shows
 * whether a session is being recorded.
 */
final class TrayIconSupport {
   private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.TrayIconSupport");
   /**
    * Pixel size of the blank fallback picture; setImageAutoSize rescales whatever picture is used.
    */
   private static final int TRAY_SIZE = 16;

   /**
    * Non-null only while an icon is in the tray. It blocks a second install and holds what
    * uninstall must detach.
    */
   private static TrayIconListeners installed;

   private TrayIconSupport() {
   }

   static boolean isTraySupported() {
      return SystemTray.isSupported();
   }

   static void restoreFrame(CharlesFrame frame) {
      frame.setVisible(true);
      // Only the ICONIFIED bit is cleared, so other bits survive: for example,
      // MAXIMIZED_BOTH|ICONIFIED (6|1 = 7) becomes 6, a maximized window again.
      frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
      frame.bringToFront();
   }

   static void hideFrame(CharlesFrame frame) {
      // The frame is only hidden, not disposed, so restoreFrame can show it again.
      frame.setVisible(false);
   }

   /**
    * The tray picture for the recording state; a blank picture of tray size when the icon set
    * lacks it.
    */
   static Image getTrayImage(boolean recording) {
      ImageIcon icon = IconLoader.getIcon(recording ? "tray-recording" : "tray", "tray");
      if (icon != null) {
         return icon.getImage();
      }
      // A new TYPE_INT_ARGB image is fully transparent, so the tray slot stays but shows nothing.
      return new BufferedImage(TRAY_SIZE, TRAY_SIZE, BufferedImage.TYPE_INT_ARGB);
   }

   static synchronized void install(final CharlesFrame frame, final CharlesContext ctx) {
      // Repeated calls do nothing while an icon is installed, and every call does nothing where
      // the platform has no tray.
      if (installed != null || !isTraySupported()) {
         return;
      }
      PopupMenu menu = new PopupMenu();

      // The first label reflects the frame's visibility at install time only.
      final MenuItem showHideItem = new MenuItem(frame.isVisible() ? "Hide Charles" : "Show Charles");
      showHideItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // The frame counts as shown only when it is visible and not iconified. A visible but
            // minimized frame is restored rather than hidden.
            if (frame.isVisible() && (frame.getExtendedState() & Frame.ICONIFIED) == 0) {
               hideFrame(frame);
            } else {
               restoreFrame(frame);
            }
         }
      });
      menu.add(showHideItem);
      menu.addSeparator();

      CheckboxMenuItem recordingItem = new CheckboxMenuItem("Recording", ctx.getProxyManager().getRecordingSession() != null);
      // Recording is shown but cannot be switched here; the item is passed to TrayStateUpdater,
      // which listens for recording changes.
      recordingItem.setEnabled(false);
      menu.add(recordingItem);

      CheckboxMenuItem throttlingItem = new CheckboxMenuItem("Throttling", ctx.getProxyManager().isThrottling());
      throttlingItem.addItemListener(new ProxyToggleListener(ctx, throttlingItem));
      menu.add(throttlingItem);

      IBreakpointsTool breakpointsTool = ctx.getTool(IBreakpointsTool.class);
      // The breakpoints item appears only when the tool exists.
      if (breakpointsTool != null) {
         CheckboxMenuItem breakpointsItem = new CheckboxMenuItem("Breakpoints", breakpointsTool.isActive());
         breakpointsItem.addItemListener(new BreakpointsToggleListener(breakpointsTool, breakpointsItem));
         menu.add(breakpointsItem);
      }

      CheckboxMenuItem externalProxyItem = new CheckboxMenuItem("External Proxy", ctx.getConfiguration().getExternalProxyConfiguration().isEnabled());
      externalProxyItem.addItemListener(new ExternalProxyToggle(ctx.getConfiguration().getExternalProxyConfiguration()));
      // ExternalProxyToggle writes clicks to the configuration, and EnabledCheckboxListener,
      // registered on that configuration, gets the item.
      ctx.getConfiguration().getExternalProxyConfiguration().addPropertyChangeListener(new EnabledCheckboxListener(externalProxyItem));
      menu.add(externalProxyItem);
      menu.addSeparator();

      // System proxy items are added only where their integration reports support; the browser
      // item below is always added.
      if (Win32ProxyManager.isSupported()) {
         CheckboxMenuItem windowsItem = new CheckboxMenuItem("Windows Proxy", Win32ProxyManager.isEnabled());
         windowsItem.addItemListener(new Win32ProxyToggleListener(windowsItem));
         Win32ProxyManager.addListener(new EnabledMenuItemListener(windowsItem));
         menu.add(windowsItem);
      }
      if (MacOSIntegrations.isSupported()) {
         CheckboxMenuItem macItem = new CheckboxMenuItem("macOS Proxy", MacOSIntegrations.getInstance().isProxyEnabled());
         macItem.addItemListener(new MacOSProxyToggleListener(macItem));
         MacOSIntegrations.getInstance().addPropertyChangeListener(new ProxyEnabledMenuItemListener(macItem));
         menu.add(macItem);
      }
      CheckboxMenuItem firefoxItem = new CheckboxMenuItem("Mozilla Firefox Proxy", MozillaProxySettings.isEnabled());
      firefoxItem.addItemListener(new MozillaProxyToggleListener(firefoxItem));
      MozillaProxySettings.addListener(new CheckboxEnabledSync(firefoxItem));
      menu.add(firefoxItem);
      menu.addSeparator();

      MenuItem quitItem = new MenuItem("Quit");
      quitItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Quit exits with status 0.
            ctx.exit(0, false);
         }
      });
      menu.add(quitItem);

      // The initial picture matches the current recording state.
      TrayIcon trayIcon = new TrayIcon(getTrayImage(ctx.getProxyManager().getRecordingSession() != null), "Charles", menu);
      trayIcon.setImageAutoSize(true);
      // Actions on the icon itself, as opposed to its menu, go to BringToFrontListener.
      trayIcon.addActionListener(new BringToFrontListener(frame));
      ctx.getProxyManager().addPropertyChangeListener("recordingSession", new TrayStateUpdater(recordingItem, trayIcon));

      // These listeners are kept in locals so the same instances can be removed later, either on
      // failure below or through the holder in uninstall.
      TrayMenuWindowAdapter windowAdapter = new TrayMenuWindowAdapter(showHideItem);
      ShowHideMenuItemListener componentAdapter = new ShowHideMenuItemListener(showHideItem);
      frame.addWindowListener(windowAdapter);
      frame.addComponentListener(componentAdapter);
      AppEventListenerHandle macosHandler = null;
      if (MacOSIntegrations.isSupported()) {
         macosHandler = MacOSIntegrations.getInstance().registerAppEventListener(new MacMenuToggle(showHideItem));
      }

      // If the tray refuses the icon, the frame listeners are removed and installed stays null, so
      // a later install can try again.
      try {
         SystemTray.getSystemTray().add(trayIcon);
         installed = new TrayIconListeners(trayIcon, windowAdapter, componentAdapter, macosHandler);
      } catch (AWTException e) {
         logger.log(Level.WARNING, "Could not add the tray icon", e);
         frame.removeWindowListener(windowAdapter);
         frame.removeComponentListener(componentAdapter);
      }
   }

   /**
    * Does nothing when no icon is installed.
    */
   static synchronized void uninstall(CharlesFrame frame) {
      if (installed == null) {
         return;
      }
      SystemTray.getSystemTray().remove(installed.trayIcon);
      frame.removeWindowListener(installed.windowAdapter);
      frame.removeComponentListener(installed.componentAdapter);
      if (installed.macosHandler != null) {
         MacOSIntegrations.getInstance().unregisterAppEventListener(installed.macosHandler);
      }
      // Clearing the field allows a new install.
      installed = null;
   }
}
