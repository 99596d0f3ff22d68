/*
 * Links the proxy to Firefox through an add-on by writing a charles_port file into every Firefox
 * profile that has the add-on installed. configure locates Firefox and its profiles, prompts for
 * installation when no profile has the add-on, writes the ports, then starts a PortFileMonitor
 * thread; disable deletes the same files. Profiles come from a configured path, or from a detected
 * Firefox directory through profiles.ini or by scanning for folders with an extensions entry. The
 * static enabled flag is changed here and by the monitor, and each change is announced to
 * listeners as an "enabled" property change.
 */
package com.xk72.charles.mozilla;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.nativesupport.NativeLibraryLoader;
import com.xk72.charles.nativesupport.NativeUtils;
import com.xk72.util.BrowserLauncher;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Configure the Firefox extension
 */
public class MozillaProxySettings {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.mozilla.MozillaProxySettings");

	private static final String FIREFOX_URL = "https://www.proxy-tool.example/firefox";

	/**
	 * Also read and cleared by PortFileMonitor when every port file has disappeared.
	 */
	static boolean enabled = false;

	/**
	 * The class object is the event source because all state here is static.
	 */
	static PropertyChangeSupport propertyChangeSupport = new java.beans.PropertyChangeSupport(MozillaProxySettings.class);

	private static final String ADDON_WARNING_KEY = "mozilla.extension";

	/**
	 * The running monitor thread, or null; reset by stopMonitor when that thread ends.
	 */
	private static PortFileMonitor monitor;

	/**
	 * Add-on id looked up in each profile's extensions folder, either as a directory or as a .xpi
	 * file.
	 */
	private static final String EXTENSION_ID = "{3e9a3920-1b27-11da-8cd6-0800200c9a66}";

	/**
	 * Runs in three stages: with no Firefox found it stops, saying so only when
	 * warnIfNotConfigured is set; with no add-on profile it prompts; otherwise it writes the port
	 * files. Example: port 8888, sslPort 8889 and invalid ports ["443", "8443"] write the lines
	 * "8888 8889" and "443,8443".
	 */
	public static void configure(int port, int sslPort, List<String> invalidSslPorts, boolean warnIfNotConfigured) {
		if (!(isFirefoxConfigured())) {
			if (warnIfNotConfigured) {
				CharlesContext.getInstance().info("Mozilla Firefox Proxy Configuration", "Charles cannot find your installation of Mozilla Firefox.\n" + "If you do have Firefox installed, check the Firefox profile path in Proxy Settings in Charles.");
			}
			return;
		}
		if (!(isExtensionInstalled())) {
			// Without an explicit request, the prompt is shown only to a user who has not been
			// warned before.
			if (!warnIfNotConfigured && CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned(ADDON_WARNING_KEY)) {
				return;
			}

			int result = CharlesContext.getInstance().options("Mozilla Firefox Proxy Configuration", "The Charles Autoconfiguration Add-on for Firefox is not installed. This add-on is required for Charles to "
					+ "automatically configure Firefox to use Charles as its proxy.\n\n" + "If it is installed, please check the Firefox profile path in the Proxy Settings in Charles.", "Charles Autoconfiguration Add-on for Firefox is not installed", JOptionPane.WARNING_MESSAGE, new String[] { "Install", "Cancel" }, "Install");

			// The warned flag is saved whichever option was chosen, so later automatic calls stay
			// silent.
			CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned(ADDON_WARNING_KEY, true);
			CharlesContext.getInstance().saveConfig();

			enabled = false;
			// Old and new values differ, so listeners are notified even if enabled was already
			// false.
			propertyChangeSupport.firePropertyChange("enabled", true, false);

			// Index 0 is the "Install" option.
			if (result == 0) {
				showInstallInstructions();
			}
			return;
		}

		try {
			File[] portFiles = getPortFiles();
			// Null here means no profile has the add-on at this moment, even though the check
			// above passed.
			if (portFiles == null) {
				throw new IOException("Cannot find installed Firefox extension");
			}

			for (File portFile : portFiles) {

				// FileWriter replaces any earlier contents, and every profile receives the same
				// two lines.
				PrintWriter pw = new PrintWriter(new FileWriter(portFile));
				try {
					pw.println(port + " " + sslPort);
					pw.println(joinPorts(invalidSslPorts));
				} finally {
					pw.close();
				}
			}

			enabled = true;
			propertyChangeSupport.firePropertyChange("enabled", false, true);
			// The monitor starts only after the files are written, so the list it captures points
			// at files that exist.
			startMonitor();
		} catch (IOException e) {
			logger.log(Level.WARNING, "MozillaProxySettings failed: " + e, e);
			enabled = false;
			propertyChangeSupport.firePropertyChange("enabled", true, false);
		}
	}

	public static void showInstallInstructions() {
		CharlesContext.getInstance().info("Mozilla Firefox Proxy Configuration", "Please browse to " + FIREFOX_URL + " in Firefox to install the add-on. Once installed, enable Mozilla Firefox Proxy in the Proxy menu in Charles.");
	}

	/**
	 * The class lock ensures one monitor; while it runs, later calls reuse it even if the set of
	 * profiles has changed.
	 */
	private synchronized static void startMonitor() {
		if (monitor == null) {
			monitor = new PortFileMonitor();
			monitor.start();
		}
	}
	/**
	 * Called by the monitor thread as it exits so the next configure can start a new one; it only
	 * drops the reference.
	 */
	public synchronized static void stopMonitor() {
		monitor = null;
	}

	/**
	 * Appends a comma after each port and then cuts the last one, so ["443", "8443"] gives
	 * "443,8443"; null or empty gives an empty line.
	 */
	private static String joinPorts(List<String> ports) {
		if ((ports == null) || (ports.isEmpty())) {
			return "";
		}

		StringBuffer result = new StringBuffer();
		for (int i = 0; i < ports.size(); i++) {
			result.append(ports.get(i));
			result.append(',');
		}

		return result.substring(0, result.length() - 1);
	}

	/**
	 * Acts only while enabled; failures to delete are ignored, and listeners are told it is
	 * disabled.
	 */
	public static void disable() {
		if (!enabled) {
			return;
		}

		File[] portFiles = getPortFiles();
		if (portFiles != null) {
			for (File portFile : portFiles) {

				portFile.delete();
			}
		}
		enabled = false;
		propertyChangeSupport.firePropertyChange("enabled", true, false);
	}

	/**
	 * Maps each add-on profile to its charles_port path, whether or not that file exists yet; null
	 * when no profile has the add-on.
	 */
	static File[] getPortFiles() {
		File extensionProfiles[] = findExtensionProfiles();
		if (extensionProfiles == null) {
			return null;
		}

		File files[] = new File[extensionProfiles.length];
		for (int i = 0; i < extensionProfiles.length; i++) {
			files[i] = new File(extensionProfiles[i], "charles_port");
		}

		return files;
	}

	public static boolean isEnabled() {
		return enabled;
	}
	public synchronized static void addListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}
	private synchronized static void addNamedListener(String name, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(name, listener);
	}

	/**
	 * True when a profile path is configured, even one that does not exist, or when a Firefox
	 * directory is found.
	 */
	private static boolean isFirefoxConfigured() {
		ProxyConfiguration configuration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
		if ((configuration.getFirefoxProfilePath() != null)) {
			return true;
		}
		if (findFirefoxDir() != null) {
			return true;
		}
		return false;
	}

	private static boolean isExtensionInstalled() {
		if (findExtensionProfiles() != null) {
			return true;
		}
		return false;
	}

	/**
	 * True when the directory is itself a profile or directly contains one.
	 */
	public static boolean isActiveProfile(File profileDir) {

		if (findProfiles(profileDir) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Looks first at the configured path, then the Firefox directory's profiles.ini, then
	 * profile-like folders under Profiles or the Firefox directory itself. It keeps only profiles
	 * that contain the add-on, returning null if none do.
	 */
	private static File[] findExtensionProfiles() {
		ProxyConfiguration configuration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
		File profiles[] = null;
		if ((configuration.getFirefoxProfilePath() != null)) {
			profiles = findProfiles(new File(configuration.getFirefoxProfilePath()));
		} else {
			File firefoxDir = findFirefoxDir();
			if (firefoxDir != null) {
				File profilesIni = new File(firefoxDir, "profiles.ini");
				if (profilesIni.exists() && profilesIni.canRead()) {
					profiles = readProfilesIni(firefoxDir, profilesIni);
				} else {
					File profilesDir = new File(firefoxDir, "Profiles");
					if (profilesDir.exists()) {
						profiles = profilesDir.listFiles(new ExtensionDirFilter());
					} else {
						profiles = firefoxDir.listFiles(new ExtensionDirFilter());
					}
					// An empty listing becomes null so the add-on filter below is skipped.
					if ((profiles == null) || (profiles.length <= 0)) {
						profiles = null;
					}
				}
			}
		}

		if (profiles == null) {
			return null;
		}

		List<File> installed = new ArrayList<File>(profiles.length);
		for (File profile : profiles) {
			if (hasExtension(profile)) {
				installed.add(profile);
			}
		}

		if (installed.isEmpty()) {
			return null;
		}
		return (File[]) installed.toArray(new File[installed.size()]);
	}

	/**
	 * Same lookup as findExtensionProfiles, but it returns every profile found, with or without
	 * the add-on.
	 */
	private static File[] findProfilesFromConfig() {
		ProxyConfiguration configuration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
		if ((configuration.getFirefoxProfilePath() != null)) {
			return findProfiles(new File(configuration.getFirefoxProfilePath()));
		}
		File firefoxDir = findFirefoxDir();
		if (firefoxDir != null) {
			File profilesIni = new File(firefoxDir, "profiles.ini");
			if (profilesIni.exists() && profilesIni.canRead()) {
				return readProfilesIni(firefoxDir, profilesIni);
			}

			File profilesDir = new File(firefoxDir, "Profiles");
			File profiles[] = null;
			if (profilesDir.exists()) {
				profiles = profilesDir.listFiles(new ExtensionDirFilter());
			} else {
				profiles = firefoxDir.listFiles(new ExtensionDirFilter());
			}
			if ((profiles != null) && (profiles.length > 0)) {
				return profiles;
			}
		}
		return null;
	}
	/**
	 * Like findProfilesFromConfig, but it ignores any configured profile path.
	 */
	private static File[] findProfilesAtHome() {
		File firefoxDir = findFirefoxDir();
		if (firefoxDir == null) {
			return null;
		}

		File profilesIni = new File(firefoxDir, "profiles.ini");
		if (profilesIni.exists() && profilesIni.canRead()) {
			return readProfilesIni(firefoxDir, profilesIni);
		}

		File profilesDir = new File(firefoxDir, "Profiles");
		File profiles[] = null;
		if (profilesDir.exists()) {
			profiles = profilesDir.listFiles(new ExtensionDirFilter());
		} else {
			profiles = firefoxDir.listFiles(new ExtensionDirFilter());
		}
		if (profiles != null && (profiles.length > 0)) {
			return profiles;
		}

		return null;
	}

	/**
	 * Takes either a single profile directory or a folder holding profiles; returns null for a
	 * missing path or when no profile is found.
	 */
	private static File[] findProfiles(File profileOrDir) {
		if (!profileOrDir.exists()) {
			return null;
		}

		File profiles[];
		if (isProfileDir(profileOrDir)) {
			profiles = new File[1];
			profiles[0] = profileOrDir;
		} else {
			profiles = profileOrDir.listFiles(new ExtensionDirFilter());
		}
		if ((profiles != null) && (profiles.length > 0)) {
			return profiles;
		}
		return null;
	}

	/**
	 * Section headers and other lines without '=' are skipped, and keys must match exactly. The
	 * IsRelative flag carries over to every later Path line until another IsRelative appears.
	 * Example: IsRelative=1, then Path=Profiles/abc, gives dir/Profiles/abc, which is kept only if
	 * it looks like a profile. Read errors are logged and yield null.
	 */
	private static File[] readProfilesIni(File dir, File profilesIni) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(profilesIni));
			try {
				List<File> result = new ArrayList<File>();
				boolean isRelative = false;
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					// Splits at the first '=', so a value may itself contain '='.
					int i = line.indexOf("=");
					if (i == -1) {
						continue;
					}

					String key = line.substring(0, i);
					String value = line.substring(i + 1);

					if (key.equals("IsRelative")) {
						isRelative = value.equals("1");
					} else if (key.equals("Path")) {
						File file;
						if (isRelative) {
							file = new File(dir, value);
						} else {
							file = new File(value);
						}
						if (isProfileDir(file)) {
							result.add(file);
						}
					}
				}

				if (result.isEmpty()) {
					return null;
				} else {
					File[] files = new File[result.size()];
					result.toArray(files);
					return files;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, e.toString(), e);
		}

		return null;
	}

	/**
	 * On Windows it tries APPDATA, using the native lookup if System.getenv throws, then falls
	 * back to the home Application Data folder. Every platform then tries the two macOS folders
	 * and ~/.mozilla/firefox, and the first existing directory wins.
	 */
	private static File findFirefoxDir() {
		if (NativeLibraryLoader.isWindows()) {
			String appDataPath;
			try {
				appDataPath = System.getenv("APPDATA");
			} catch (Throwable e) {
				appDataPath = NativeUtils.getEnvironmentVariable("APPDATA");
			}
			if (appDataPath == null) {
				appDataPath = System.getProperty("user.home") + "\\Application Data";
			}

			File appCfgDir = new File(appDataPath + "\\Mozilla\\Firefox");
			if (appCfgDir.exists()) {
				return appCfgDir;
			}
		}

		File macAppSupportDir = new File(System.getProperty("user.home") + "/Library/Application Support/Firefox");
		if (macAppSupportDir.exists()) {
			return macAppSupportDir;
		}

		File macDir = new File(System.getProperty("user.home") + "/Library/Mozilla/Firefox");
		if (macDir.exists()) {
			return macDir;
		}

		File homeDir = new File(System.getProperty("user.home") + "/.mozilla/firefox");
		if (homeDir.exists()) {
			return homeDir;
		}
		return null;
	}

	/**
	 * The add-on counts as present when extensions holds a directory named EXTENSION_ID or any
	 * entry named EXTENSION_ID plus ".xpi".
	 */
	private static boolean hasExtension(File profileDir) {
		if (!profileDir.exists()) {
			return false;
		}
		if (!profileDir.isDirectory()) {
			return false;
		}
		File extensionsDir = new File(profileDir, "extensions");
		if (!extensionsDir.exists()) {
			return false;
		}
		if (!extensionsDir.isDirectory()) {
			return false;
		}
		File extensionDir = new File(extensionsDir, EXTENSION_ID);
		if (extensionDir.exists() && extensionDir.isDirectory()) {
			return true;
		}
		extensionDir = new File(extensionsDir, EXTENSION_ID + ".xpi");
		if (extensionDir.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * A directory counts as a profile if it has an extensions directory or an extensions.ini
	 * entry.
	 */
	static boolean isProfileDir(File profileDir) {
		if (!profileDir.exists()) {
			return false;
		}
		if (!profileDir.isDirectory()) {
			return false;
		}
		File extensionsDir = new File(profileDir, "extensions");
		if (extensionsDir.exists() && extensionsDir.isDirectory()) {
			return true;
		}
		extensionsDir = new File(profileDir, "extensions.ini");
		if (extensionsDir.exists()) {
			return true;
		}
		return false;
	}

	private static void openAddonPage() {
		BrowserLauncher.openURL(FIREFOX_URL);
	}
}
