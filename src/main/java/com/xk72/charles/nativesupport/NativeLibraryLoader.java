/*
 * Loads the native "charles" library once, when the class is first initialized, and records
 * whether that worked. It also reports whether the OS name starts with Windows or Linux.
 */
package com.xk72.charles.nativesupport;

public final class NativeLibraryLoader
{
    private static boolean loaded = false;

    static
	{
		try
        {
			System.loadLibrary("charles");
            loaded = true;
        }
		catch (Throwable t)
        {
            // Throwable is caught so that a missing or unlinkable library leaves the flag false
            // and does not fail class initialization.
            loaded = false;
        }
	}

    public static boolean isLoaded ()
    {
        return loaded;
    }

    public static boolean isWindows ()
    {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static boolean isLinux ()
    {
        return System.getProperty("os.name").startsWith("Linux");
    }
}
