/*
 * Accepts only directories that MozillaProxySettings recognises as Firefox profiles.
 */
package com.xk72.charles.mozilla;

import java.io.File;
import java.io.FileFilter;

final class ExtensionDirFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return MozillaProxySettings.isProfileDir(file);
	}
}
