/*
 * Loads the two native libraries once, when the class initializes, and records whether each load
 * worked. Loading is tried only on Windows with a display. Each library is tried on its own, so
 * one failing does not stop the other, and any Throwable is logged as a warning.
 */
package com.xk72.charles.win32;

import com.xk72.charles.nativesupport.NativeLibraryLoader;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Win32Libraries {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.win32.Win32Manager");

    private static boolean jawtLoaded = false;

    private static boolean win32Loaded = false;

    static {
        if (NativeLibraryLoader.isWindows() && !GraphicsEnvironment.isHeadless()) {
            try {
                System.loadLibrary("jawt");
                jawtLoaded = true;
            } catch (Throwable ex) {
                LOG.log(Level.WARNING, ex.toString(), ex);
                jawtLoaded = false;
            }
            try{
                System.loadLibrary("charles_win32");
                win32Loaded = true;
            } catch (Throwable ex) {
                LOG.log(Level.WARNING, ex.toString(), ex);
                win32Loaded = false;
            }
        } else {
            jawtLoaded = false;
            win32Loaded = false;
        }
    }

    /**
     * Both flags are set only in the static block, so they do not change after class
     * initialization.
     */
    public static boolean isWin32Loaded() {
        return win32Loaded;
    }

    public static boolean isJawtLoaded() {
        return jawtLoaded;
    }


}
