/*
 * Follows the enableHotkeys setting. It starts or uninstalls the hotkeys only when the new value
 * differs from the shared installed flag, so repeating an unchanged value does nothing.
 */
package com.xk72.charles.win32.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class HotkeyStateListener
    implements PropertyChangeListener
{
   public final void propertyChange(PropertyChangeEvent event)
   {
       // The flag is compared before acting, so one call never both starts and stops the hotkeys.
       if ((Boolean)event.getNewValue() != Win32HotkeyUtils.hotkeysInstalled)
       {
           if (Win32HotkeyUtils.hotkeysInstalled) Win32HotkeyUtils.disableHotkeys();
           else Win32HotkeyUtils.startHotkeys();
       }
   }
}
