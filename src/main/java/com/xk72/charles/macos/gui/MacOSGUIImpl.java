/*
 * Connects the application to macOS. The constructor sets the JVM default locale from the system's
 * global AppleLocale preference. installHandlers then registers the listener and handler objects
 * in this package with the eawt Application. HiddenStateListener writes the shared hidden flag,
 * and isHidden reads it.
 */
package com.xk72.charles.macos.gui;

import ch.randelshofer.quaqua.osx.OSXPreferences;

import com.apple.eawt.Application;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.macos.MacOSImpl;

import java.util.Locale;
import java.util.logging.Logger;

public class MacOSGUIImpl extends MacOSImpl implements MacOSIntegration {

	static final Logger LOG = Logger.getLogger("com.xk72.charles.macos.gui.MacOSGUIImpl");

	/**
	 * Written by HiddenStateListener from app event callbacks and read by isHidden.
	 */
	boolean hidden;

	public MacOSGUIImpl() {
		
		String appleLocale;
		// A value such as en_GB is split at the first underscore into language "en" and country
		// "GB". If the preference is missing or has no underscore, the default locale is left as
		// it was.
		if ((appleLocale = OSXPreferences.getString(OSXPreferences.GLOBAL_PREFERENCES, "AppleLocale")) != null) {
			
			int firstUnderscore = appleLocale.indexOf('_');
			if (firstUnderscore != -1)
				Locale.setDefault(new Locale(appleLocale.substring(0, firstUnderscore), appleLocale.substring(firstUnderscore + 1)));
			
		}
		
		
	}
	
	/**
	 * The two listener calls add listeners, so each call to this method registers another pair.
	 * The four set calls install one handler each for About, Preferences, Quit and opening files.
	 */
	@Override
	public final void installHandlers(CharlesFrame frame) {
		Application application = Application.getApplication();
		
		application.addAppEventListener(new HiddenStateListener(this));
		application.addAppEventListener(new ForegroundListener(this, frame));
		
		application.setAboutHandler(new AboutActionHandler(this, frame));
		application.setPreferencesHandler(new PreferencesActionHandler(this, frame));
		application.setQuitHandler(new QuitActionHandler(this, frame));
		application.setOpenFileHandler(new FileOpenHandler(this));
	}

	/**
	 * The argument is not read. The call only asks macOS to bring the application to the front
	 * with all of its windows.
	 */
	@Override
	public final void setProxyEnabled(boolean bEnabled) {
		Application.getApplication().requestForeground(true);
	}

	@Override
	public final boolean isHidden() {
		return hidden;
	}

}
