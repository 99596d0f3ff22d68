package com.xk72.charles.win32;

import java.awt.Window;

public class Win32IconUtils {

    public native static void setIconX(Window win, String icon);

    /**
     * Apply the Windows specific icon to the specified window.
     * @param win the window to receive the icon
     * @return true if both native libraries are loaded
     */
    public static boolean applyWin32Icon(Window win) {
        // The native call needs both charles_win32 and jawt to be loaded.
        if (Win32Libraries.isWin32Loaded() && Win32Libraries.isJawtLoaded()) {
            try {
                setIconX(win, "charles.ico");
            } catch (Throwable th) {
            }
            // Returns true whenever both libraries loaded, even if setIconX threw.
            return true;
        }
        return false;
    }

}
