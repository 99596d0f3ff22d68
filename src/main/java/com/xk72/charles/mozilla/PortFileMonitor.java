/*
 * Runs as a low-priority daemon thread that checks once a second, while proxying is enabled,
 * whether any of the port files captured at construction still exists. When none does, it clears
 * the enabled flag and notifies listeners. When the thread ends, it clears the monitor reference
 * in MozillaProxySettings.
 */
package com.xk72.charles.mozilla;

import java.io.File;

/**
 * Monitors the existence of the port files
 */
final public class PortFileMonitor extends Thread {
    private final File[] portFiles;

    public PortFileMonitor() {
        super("MozillaProxySettings Monitor");
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);
        // The list is taken once, so profiles that gain the add-on later are not watched.
        portFiles = MozillaProxySettings.getPortFiles();
    }

    @Override
    public final void run() {
        try {

            for (; ; ) {
                if (MozillaProxySettings.enabled) {
                    boolean missing = true;
                    for (File portFile : portFiles) {
                        if (portFile.exists()) {
                            missing = false;
                            break;
                        }
                    }
                    if (missing) {
                        MozillaProxySettings.enabled = false;
                        MozillaProxySettings.propertyChangeSupport.firePropertyChange("enabled",
                                true, false);
                    }
                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt ends polling; the finally block then lets configure start a new
                    // monitor.
                    break;
                }
            }
        } finally {
            MozillaProxySettings.stopMonitor();
        }
    }
}
