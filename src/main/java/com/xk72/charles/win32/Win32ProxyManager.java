package com.xk72.charles.win32;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Win32ProxyManager enables and disables the Windows proxy settings.
 */
public class Win32ProxyManager {

    private static final Logger LOG = Logger.getLogger(Win32ProxyManager.class.getName());

    /**
     * Map key used for the WinHTTP backup, kept apart from connection names and from the null
     * default-connection key.
     */
    private static final String WIN_HTTP_KEY = "Charles.WinHttp";

    /**
     * Originals captured before the first enable, keyed by connection name, with null for the
     * default connection.
     */
    private static Map<String, Win32ProxySettings> settingsByName = new HashMap<String, Win32ProxySettings>();
    private static boolean enabled = false;

    private static PropertyChangeSupport changeSupport = new PropertyChangeSupport(Win32ProxyManager.class);

    public static synchronized void addListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    private synchronized static void addNamedListener(String propName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propName, listener);
    }

    public static boolean isSupported() {
        return Win32Libraries.isWin32Loaded();
    }

    private static void captureSettingsIfAbsent(String name) {
        if (!hasSettings(name)) {
            // Backups are taken only if absent, so enabling a second time keeps the real originals
            // and not Charles's own settings.
            settingsByName.put(name, Win32ProxySettingsImpl.getWin32Proxy(name));
        }
    }

    private static boolean hasSettings(String key) {
        return settingsByName.containsKey(key);
    }

    private static void captureSettings(String name) {
        settingsByName.put(name, Win32ProxySettingsImpl.getWin32Proxy(name));
    }

    private static void captureWinHttpIfAbsent() {
        if (!hasSettings(WIN_HTTP_KEY)) {
            settingsByName.put(WIN_HTTP_KEY, Win32WinHttpProxySettingsImpl.getWin32Proxy());
        }
    }

    private static void captureWinHttp() {
        settingsByName.put(WIN_HTTP_KEY, Win32WinHttpProxySettingsImpl.getWin32Proxy());
    }

    public static void enableProxy(int httpPort, int socksPort, List<String> bypasses) {
        if (Win32Libraries.isWin32Loaded()) {

            Win32ProxySettings newSettings = new Win32ProxySettings();
            newSettings.setFlags(Win32ProxySettings.PROXY_TYPE_DIRECT | Win32ProxySettings.PROXY_TYPE_PROXY);
            if (httpPort != -1 && socksPort != -1) {
                newSettings.setProxyServer("http=127.0.0.1:" + httpPort + "; https=127.0.0.1:" + httpPort + "; socks=127.0.0.1:" + socksPort);
            } else if (httpPort != -1) {
                newSettings.setProxyServer("http=127.0.0.1:" + httpPort + "; https=127.0.0.1:" + httpPort);
            }  else if (socksPort != -1) {
                newSettings.setProxyServer("socks=127.0.0.1:" + socksPort);
            }  else {
                // No proxy ports specified?
                newSettings.setProxyServer("");
            }
            String joinedBypass = joinBypass(bypasses);
            newSettings.setProxyBypass(joinedBypass);

            // Windows allows specifying a proxy setting for each connection
            List<String> keys = Win32ProxySettingsImpl.getWin32Connections();

            try {
                // Store existing settings for the default connection if we don't have a backup
                captureSettingsIfAbsent(null);
                enabled = true;

                // The default connection is backed up before it is overwritten; the same
                // capture-then-set order is used for each connection and for WinHTTP.
                Win32ProxySettingsImpl.setWin32Proxy(null, newSettings);

                // Store existing settings for each connection if we don't have a backup and then
                // set the new value
                for (String key : keys) {
                    captureSettingsIfAbsent(key);

                    Win32ProxySettingsImpl.setWin32Proxy(key, newSettings);
                }

                captureWinHttpIfAbsent();
                Win32WinHttpProxySettingsImpl.setWin32Proxy(newSettings);

                // Only reached when every set call succeeded; an exception fires no event, but
                // enabled stays true once settings may have changed so disableProxy can restore them.
                enabled = true;
                changeSupport.firePropertyChange("enabled", false, true);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, ex.toString(), ex);
            }
        }
    }

    /**
     * Joins the bypass list with single spaces, for example ["localhost", "*.local"] gives
     * "localhost *.local"; a null or empty list gives "".
     */
    private static String joinBypass(List<String> bypasses) {
        if (bypasses != null && !bypasses.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bypasses.size(); i++) {
                sb.append(bypasses.get(i));
                sb.append(' ');
            }

            // Drops the trailing space added after the last entry.
            return sb.substring(0, sb.length() - 1);
        } else {
            return "";
        }
    }

    public static void disableProxy() {
        // Does nothing unless an enable took effect. The backups are cleared afterwards, so a
        // later enable captures the current settings.
        if (Win32Libraries.isWin32Loaded() && settingsByName != null && enabled) {
            try {
                // Restore the default connection
                restoreSettings(null);

                // Restore settings for each connection
                for (String key : Win32ProxySettingsImpl.getWin32Connections()) {
                    restoreSettings(key);
                }

                // Restore WinHTTP
                restoreWinHttp();
                settingsByName.clear();

                enabled = false;
                changeSupport.firePropertyChange("enabled", true, false);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, ex.toString(), ex);
            }
        }
    }

    private static boolean restoreSettings(String key) {
        Win32ProxySettings origProxySettings = settingsByName.get(key);
        if (origProxySettings != null) {
            Win32ProxySettings activeSettings = Win32ProxySettingsImpl.getWin32Proxy(key);

            // If the saved original matches what is active now, for example the proxy was already
            // this one before enabling, the restore sets direct only so the proxy does not stay
            // switched on.
            if (activeSettings.getFlags() == origProxySettings.getFlags()
                && activeSettings.getProxyServer() != null
                && origProxySettings.getProxyServer() != null
                && activeSettings.getProxyServer().equals(origProxySettings.getProxyServer())) {

                // Restore original settings were same as the proxy config we set?
                // Well then just disable the proxy instead
                origProxySettings.setFlags(Win32ProxySettings.PROXY_TYPE_DIRECT);
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.info("Restore proxy settings for " + key + " are same as active: Clearing proxy settings instead.");
                }
            }
            return Win32ProxySettingsImpl.setWin32Proxy(key, origProxySettings);
        }
        // false means there was no backup for this key.
        return false;
    }

    private static boolean restoreWinHttp() {
        Win32ProxySettings origProxySettings = settingsByName.get(WIN_HTTP_KEY);
        if (origProxySettings != null) {
            Win32ProxySettings activeSettings = Win32WinHttpProxySettingsImpl.getWin32Proxy();

            if (activeSettings.getFlags() == origProxySettings.getFlags()
                && activeSettings.getProxyServer() != null
                && origProxySettings.getProxyServer() != null
                && activeSettings.getProxyServer().equals(origProxySettings.getProxyServer())) {

                // Restore original settings were same as the proxy config we set?
                // Well then just disable the proxy instead
                origProxySettings.setFlags(Win32ProxySettings.PROXY_TYPE_DIRECT);
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.info("Restore proxy settings for WinHTTP are same as active: Clearing proxy settings instead.");
                }
            }

            return Win32WinHttpProxySettingsImpl.setWin32Proxy(origProxySettings);
        }
        return false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

}
