/*
 * Reads an environment variable through native code, and returns null whenever the native library
 * failed to load.
 */
package com.xk72.charles.nativesupport;

public class NativeUtils
{
    public static String getEnvironmentVariable (String name)
	{
        if (NativeLibraryLoader.isLoaded())
            return getenvX(name);
        
        return null;
	}

    public static native String getenvX (String name);
}
