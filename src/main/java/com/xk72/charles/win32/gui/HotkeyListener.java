/*
 * Base hotkey callback handed to the native install; any hotkey id calls activate on the shared
 * context.
 */
package com.xk72.charles.win32.gui;

import com.xk72.charles.CharlesContext;

public class HotkeyListener
{
   public void onHotkey(int id)
   {
       CharlesContext.getInstance().activate();
   }

   HotkeyListener()
   {
   }
}
