/*
 * Implements MacOSIntegration by running an external helper executable for proxy changes and by
 * calling the com.apple.eawt API for full screen and app visibility events. Enabling proxies first
 * checks the helper's privileges, then on the first call captures the current settings by running
 * the helper with no arguments, then runs it with --enable; disabling feeds that captured snapshot
 * back through --restore. proxyEnabled turns true only after the helper exits with 0 for --enable,
 * and turns false after a successful restore or after most enable failures.
 */
package com.xk72.charles.macos;

import com.apple.eawt.Application;
import com.apple.eawt.FullScreenUtilities;
import com.xk72.io.StreamDrainer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.StartupConfiguration;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MacOSImpl implements MacOSIntegration {

	/**
	 * Package-visible so that FullScreenToggleTask logs under the same logger.
	 */
	final static Logger log = Logger.getLogger("com.xk72.charles.macos.MacOSImpl");

	/**
	 * Set once by the static block below and used by every helper run; every branch of that block
	 * assigns it.
	 */
	private static String executablePath = null;
	/**
	 * Relative path, so it is resolved against the JVM working directory and matches only when
	 * that directory holds the local build output.
	 */
	private static final String bundledExecutablePath = "src/macosx/native/Charles Proxy Settings/build/Charles Proxy Settings";
	private static final String systemExecutablePath = "/Applications/Charles.app/Contents/Resources/Charles Proxy Settings";
	/**
	 * Built from the charles.home system property when the class loads.
	 */
	private static final String userSettingsPath = System.getProperty("charles.home") + "/Resources/Charles Proxy Settings";
			
	static {
		// The copy under charles.home wins, then the local build, then the installed location; if
		// none exists the charles.home path is still chosen, so ensureHelperPrivileges later
		// reports the helper as missing.
		if (new File(userSettingsPath).exists()) {
			executablePath = userSettingsPath;
		} else {
			// Check our local build directory
			if (new File(bundledExecutablePath).exists()) {
				executablePath = bundledExecutablePath; 
			} else if (new File(systemExecutablePath).exists()) {
				// Running from the context of the installed application
				executablePath = systemExecutablePath;
			} else {
				executablePath = userSettingsPath;
			}
		}
	}
		
	/**
	 * Lines the helper printed when run with no arguments; null until the first successful
	 * loadSavedProxies, then reused by every later enable and written back by disableProxies.
	 */
	private List<String> savedProxies;
	/**
	 * Written only through setProxyEnabled, so every change fires a proxyEnabled property event.
	 */
	private boolean proxyEnabled;
	@SuppressWarnings("unused")
	private boolean pending;
	
	/**
	 * The event source is the MacOSImpl class object rather than this instance.
	 */
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(MacOSImpl.class);
	
	@Override
	public final synchronized void addPropertyChangeListener(final PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}
	
	@Override
	public final synchronized void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public final boolean isProxyEnabled() {
		return proxyEnabled;
	}
	
	private void setProxyEnabled(final boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
		// The old value is always passed as the opposite of the new one, so PropertyChangeSupport
		// never suppresses the event; setting false while already false still notifies listeners.
		changeSupport.firePropertyChange("proxyEnabled", !proxyEnabled, proxyEnabled);
	}
	
	@Override
	public final boolean isAvailable() {
		// Availability depends only on the Application singleton being non-null; a class that
		// cannot load throws here instead, and MacOSIntegrations.isSupported catches that.
		return Application.getApplication() != null;
	}
	
	@Override
	public final AppEventListenerHandle registerAppEventListener(final AppVisibilityCallback callback) {
		// The handle keeps this adapter instance, so unregisterAppEventListener removes exactly
		// the object that was added rather than the callback.
		AppEventListenerHandle handle = new AppEventListenerHandle(new AppHiddenListenerAdapter(this, callback));
		Application.getApplication().addAppEventListener(handle.getListener());
		return handle;
	}
	
	@Override
	public final void unregisterAppEventListener(final AppEventListenerHandle handle) {
		Application.getApplication().removeAppEventListener(handle.getListener());
	}
	
	/**
	 * Returns true when enableProxies may go on to run the helper. The file checks come first, so
	 * a missing or non-executable helper gets its own error dialog instead of an IOException from
	 * exec. After that, the exit code of the --test run decides: 0 means privileges are in place,
	 * 1 means they are not yet granted, and any other value is logged and treated as failure.
	 */
	private boolean ensureHelperPrivileges() {
		if (!new File(executablePath).exists()) {
			CharlesContext.getInstance().error("Automatic macOS Proxy Configuration", "The Charles Proxy Settings application is missing. Please re-install Charles.");
			return false;
		}
		
		if (!new File(executablePath).canExecute()) {
			CharlesContext.getInstance().error("Automatic macOS Proxy Configuration", "The Charles Proxy Settings application is not executable. Please re-install Charles.");
			return false;
		}
		
		try {
			String[] cmd = new String[] { executablePath, "--test" };
			Process process = Runtime.getRuntime().exec(cmd);
			// Only the exit code matters, so the output of the helper is drained and not read.
			StreamDrainer.drain(process.getInputStream());
			StreamDrainer.drain(process.getErrorStream());
			int rc = process.waitFor();
			process.destroy();
			
			if (rc == 1) {
				// Privileges aren't set - ensure the executable can be written if we try
				if (!(new File(executablePath)).canWrite()) {
					CharlesContext.getInstance().error("Automatic macOS Proxy Configuration", "Charles cannot configure your proxy settings while it is on a read-only volume. Perhaps you are running Charles from the disk image? If so, please copy Charles to the Applications folder and run it again. Otherwise please ensure that Charles is writable by the current user and try again.");
					return false;
				} else {
					// Ask the user to grant privileges; no point in continuing if they don't
                	int option = CharlesContext.getInstance().options("Automatic macOS Proxy Configuration", "Charles can automatically configure your Network Settings for use with Charles. This requires that you grant privileges to the Charles Proxy Settings application. You only need to do this once. Would you like to do this now?", "Allow automatic macOS proxy configuration", JOptionPane.YES_NO_OPTION, new String[] { "Grant Privileges", "Not Yet" }, "Grant Privileges");
                	// Choosing Grant Privileges returns true without running --test again, and
                	// enableProxies then goes on to the helper runs.
                	if (option == JOptionPane.YES_OPTION) {
                		return true;
                	} else {
                    	// See if it's turned on in the config, disable
                    	if (CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getMacOSXConfiguration().isEnableAtStartup()) {
                    		CharlesContext.getInstance().info("Automatic macOS Proxy Configuration", "Automatic macOS proxy configuration has now been turned off. You can turn this back on in the Proxy Settings in the Proxy menu.");
                    		CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getMacOSXConfiguration().setEnableAtStartup(false);
							// Saving here keeps the startup setting off without waiting for a
							// later save of the configuration.
							CharlesContext.getInstance().saveConfig();
                    	}
						return false;
                	}
				}
			} else if (rc != 0) {
				log.severe("MacOSX.testProxyHelper failed: " + rc);
				// Give up
				return false;
			} else {
				// we're good, have privileges
				return true;
			}
		} catch (IOException ioe) {
			log.log(Level.WARNING, ioe.toString(), ioe);
			return false;
		} catch (InterruptedException ie) {
			log.log(Level.WARNING, ie.toString(), ie);
			return false;
		}
	}
	
	/**
	 * Each entry is followed by a space and the last space is cut off: ["a.com", "b.com"] builds
	 * "a.com b.com " and returns "a.com b.com". Null or empty input gives "", which enableProxies
	 * still passes as its own argument.
	 */
	private static String joinWithSpaces(List<String> bypassDomains) {
		if (bypassDomains == null || bypassDomains.isEmpty()) {
			return "";
		} else {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < bypassDomains.size(); i++) {
				buffer.append(bypassDomains.get(i));
				buffer.append(' ');
			}
			return buffer.substring(0, buffer.length() - 1);
		}
	}

	@Override
	public final void enableProxies(int httpProxyPort, int sslProxyPort, List<String> proxyBypassDomains) {
		if (!ensureHelperPrivileges()) {
			// A privilege failure sets the state to false and fires the event, so listeners learn
			// that the request did not take effect.
			setProxyEnabled(false);
			return;
		}
		
		// The snapshot is taken once, before the first --enable changes the system settings, so
		// every restore goes back to the settings from before that first enable. If loading fails,
		// nothing changes and proxyEnabled keeps its value.
		if (savedProxies == null) {
			if (!loadSavedProxies()) {
				return;
			}
		}
		
		int rc;
		try {
			// The helper receives --enable, the HTTP port and the SSL port as decimal strings, and
			// one string that holds all bypass entries separated by spaces.
			String[] param = new String[] { executablePath, "--enable", "" + httpProxyPort, "" + sslProxyPort, joinWithSpaces(addOnePasswordBypassRules(proxyBypassDomains)) };
			Process process = Runtime.getRuntime().exec(param);
			StreamDrainer.drain(process.getInputStream());
			StreamDrainer.drain(process.getErrorStream());
			rc = process.waitFor();
			process.destroy();
			
			// Any nonzero exit counts as failure.
			if (rc != 0) {
				log.severe("MacOSX.enableProxies failed: " + rc);
				setProxyEnabled(false);
			} else {
				setProxyEnabled(true);
			}
		} catch (IOException ioe) {
			log.log(Level.WARNING, ioe.toString(), ioe);
			setProxyEnabled(false);
		} catch (InterruptedException ie) {
			log.log(Level.WARNING, ie.toString(), ie);
			setProxyEnabled(false);
		}
	}
	
	private List<String> addOnePasswordBypassRules(List<String> proxyBypassDomains) {
		List<String> all = new ArrayList<String>();
		if (proxyBypassDomains != null) {
			all.addAll(proxyBypassDomains);
		}
		if (isOnePasswordInstalled()) {
			log.info("Found 1Password, adding proxy bypass rules to avoid interfering with 1Password browser extensions");
			all.add("127.0.0.1:6258");
			all.add("127.0.0.1:6263");
			all.add("127.0.0.1:10191");
			all.add("127.0.0.1:14821");
			all.add("127.0.0.1:24861");
			all.add("127.0.0.1:25007");
			all.add("127.0.0.1:38151");
			all.add("127.0.0.1:46360");
			all.add("127.0.0.1:49801");
			all.add("127.0.0.1:55730");
			all.add("127.0.0.1:59483");
		}
		return all;
	}

	/**
	 * Checks four .app names under /Applications, then the same four under the Applications folder
	 * in the user's home, and stops at the first that exists.
	 */
	private static boolean isOnePasswordInstalled() {
		if (new File("/Applications/1Password 6.app").exists()) {
			return true;
		}
		if (new File("/Applications/1Password 5.app").exists()) {
			return true;
		}
		if (new File("/Applications/1Password 4.app").exists()) {
			return true;
		}
		if (new File("/Applications/1Password.app").exists()) {
			return true;
		}
		if (new File(System.getProperty("user.home") + "/Applications/1Password 6.app").exists()) {
			return true;
		}
		if (new File(System.getProperty("user.home") + "/Applications/1Password 5.app").exists()) {
			return true;
		}
		if (new File(System.getProperty("user.home") + "/Applications/1Password 4.app").exists()) {
			return true;
		}
		if (new File(System.getProperty("user.home") + "/Applications/1Password.app").exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the helper with no arguments and keeps every stdout line, in order, as the snapshot;
	 * stderr goes to StreamDrainer. stdout is read to its end before waitFor is called.
	 * savedProxies is assigned only when the exit code is 0, so a failed run leaves it null and
	 * the next enableProxies tries again.
	 */
	private boolean loadSavedProxies() {
		try {
			String[] cmd = new String[] { executablePath };
			Process process = Runtime.getRuntime().exec(cmd);
			
			List<String> lines = new ArrayList<String>();
			StreamDrainer.drain(process.getErrorStream());
			try (BufferedReader bufReader = new BufferedReader(new InputStreamReader(process.getInputStream()));) {
				String line = bufReader.readLine();
				while (line != null) {
					lines.add(line);
					line = bufReader.readLine();
				}
			}

			int rc = process.waitFor();
			process.destroy();
			
			if (rc != 0) {
				log.severe("MacOSX.saveProxies failed: " + rc);
				return false;
			} else {
				savedProxies = lines;
				return true;
			}
		} catch (IOException ioe) {
			log.log(Level.WARNING, ioe.toString(), ioe);
			return false;
		} catch (InterruptedException ie) {
			log.log(Level.WARNING, ie.toString(), ie);
			return false;
		}
	}
	
	@Override
	public final void disableProxies() {
		// With no snapshot, or with proxies not marked enabled, there is nothing to restore; this
		// also makes a second call do nothing after a successful restore.
		if (savedProxies == null || !proxyEnabled) {
			return;
		}
		
		int rc;
		try {
			String[] param = new String[] { executablePath, "--restore" };
			Process process = Runtime.getRuntime().exec(param);
			StreamDrainer.drain(process.getInputStream());
			StreamDrainer.drain(process.getErrorStream());

			// The snapshot goes to the helper's stdin, one saved line per line, and closing the
			// writer closes stdin, so the helper reaches end of input before waitFor is called.
			try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(process.getOutputStream()))) {
				for (String line : savedProxies) {
					writer.println(line);
				}
			}
			
			rc = process.waitFor();
			
			// On failure proxyEnabled stays true and savedProxies stays set, so disableProxies can
			// be called again.
			if (rc != 0) {
				log.severe("MacOSX.restoreProxies failed: " + rc);
			} else {
				setProxyEnabled(false);
			}
			process.destroy();
		} catch (IOException ioe) {
			log.log(Level.WARNING, ioe.toString(), ioe);
		} catch (InterruptedException ie) {
			log.log(Level.WARNING, ie.toString(), ie);
		}
	}

	/**
	 * Marks the window as able to go full screen and attaches a FullScreenStateListener that
	 * records each completed transition. If the stored setting is on, the toggle is queued with
	 * invokeLater, so it runs on the Swing event thread after events already pending. Any
	 * Throwable is logged instead of being thrown.
	 */
	@Override
	public final void enableFullScreen(Window window, StartupConfiguration configuration) {
		try {
			FullScreenUtilities.setWindowCanFullScreen(window, true);
			FullScreenUtilities.addFullScreenListenerTo(window, new FullScreenStateListener(this, configuration));
			if (configuration.isFullscreen()) {
				// Enable it immediately
				SwingUtilities.invokeLater(new FullScreenToggleTask(this, window));
			}
        } catch (Throwable t) {
        	log.log(Level.WARNING, "Failed to enable fullscreen mode", t);
        }
	}
	
	/**
	 * Each call returns a new Action bound to the given window, and that Action toggles directly
	 * from actionPerformed without queuing.
	 */
	@Override
	public final Action createFullScreenAction(Window window) {
		return new AbstractAction("Toggle Full Screen") {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleFullScreen(window);
			}
		};
	}
	
	/**
	 * Makes the same request with the same error handling as FullScreenToggleTask.run, but runs at
	 * once instead of being queued.
	 */
	private static void toggleFullScreen(Window window) {
		try {
        	Application.getApplication().requestToggleFullScreen(window);
        } catch (Throwable t) {
        	log.log(Level.WARNING, "Failed to toggle fullscreen mode", t);
        }
	}
	
}
