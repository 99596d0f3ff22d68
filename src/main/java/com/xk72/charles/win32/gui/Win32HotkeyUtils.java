/*
 * Manages two global Windows hotkeys through native methods, and only acts when the Win32 library
 * reports itself loaded. initHotkeys starts them if the configuration enables them, then registers
 * a listener that follows later changes to that setting. startHotkeys registers both key
 * combinations before handing a listener to the native install, and disableHotkeys uninstalls
 * them. The shared hotkeysInstalled flag records the requested state and is what the state
 * listener compares against.
 */
package com.xk72.charles.win32.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.win32.Win32Libraries;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Win32HotkeyUtils
{
   private static final Logger logger = Logger.getLogger(Win32HotkeyUtils.class.getName());

   /**
    * Bit flags combined with OR for registerHotkey; for example Alt, Control and Shift give 1 | 2
    * | 4 = 7.
    */
   private static int MOD_ALT     = 1;
   private static int MOD_CONTROL = 2;
   private static int MOD_SHIFT   = 4;
   private static int MOD_WIN     = 8;

   public static native void registerHotkey(int id, int modifiers, int keyCode);
   public static native void installHotkeys(HotkeyListener hotkeyListener);
   public static native void doUninstallHotkeys();

    /**
     * Package-visible so the state listener can read it; true from the start request until
     * disableHotkeys.
     */
    static boolean hotkeysInstalled;

   public static void disableHotkeys()
   {
       if (Win32Libraries.isWin32Loaded())
       {
           hotkeysInstalled = false;
           doUninstallHotkeys();
       }
   }

   public static void initHotkeys()
   {
       if (Win32Libraries.isWin32Loaded())
       {
           UserInterfaceConfiguration config = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
           // The listener is added after the initial start, so later toggles of the setting take
           // effect while the first state comes from here.
           if (config.isEnableHotkeys()) startHotkeys();
           config.addPropertyChangeListener("enableHotkeys", new HotkeyStateListener());
       }
   }

   static void startHotkeys()
   {
       // Set before the native calls, so it stays true even when installing fails and only a
       // warning is logged.
       hotkeysInstalled = true;

       // restore tool window - hard coded to Win+C and Ctrl+Alt+Shift+C
       registerHotkey(1, MOD_WIN, 'C');
       // Ids 1 and 2 are the values the native side passes back to onHotkey; both listeners shown
       // ignore them.
       registerHotkey(2, MOD_ALT | MOD_CONTROL | MOD_SHIFT, 'C');

       try
       {
           installHotkeys(new HotkeyListener());
       }
       catch (Exception e)
       {
           logger.log(Level.WARNING, "Failed to start Win32HotkeyUtils: " + e.getMessage());
       }
   }
}
