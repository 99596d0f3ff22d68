// Stand-in for ch.randelshofer.quaqua.osx.OSXPreferences of the Quaqua look and feel, which reads
// macOS preference files through a native library (no Maven artifact serves it). Behaves as on a
// machine without macOS preferences: no value is ever found.
package ch.randelshofer.quaqua.osx;

import java.io.File;

public class OSXPreferences {

	public static final File GLOBAL_PREFERENCES = new File(System.getProperty("user.home"), "Library/Preferences/.GlobalPreferences.plist");

	private OSXPreferences() {
	}

	/**
	 * Returns null: the key is not found.
	 */
	public static String getString(File file, String key) {
		return null;
	}
}
