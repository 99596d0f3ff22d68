/*
 * Handles every hotkey, whatever its id, by calling activate on the shared context.
 */
package com.xk72.charles.win32.gui;

import com.xk72.charles.CharlesContext;

final class ActivatingHotkeyListener
    extends HotkeyListener
{
    public final void onHotkey(int id)
    {
        CharlesContext.getInstance().activate();
    }
}
