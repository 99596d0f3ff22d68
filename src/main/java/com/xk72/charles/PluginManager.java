/*
 * Finds CharlesToolProvider implementations in jars under a plugins directory, using ServiceLoader
 * over a URLClassLoader built from those jars. The class loader is built on first success and
 * cached in a static field. Each loadToolProviders call runs a new ServiceLoader, so it returns
 * newly created provider instances.
 */
package com.xk72.charles;

import java.util.ServiceLoader;
import com.xk72.charles.tools.CharlesToolProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PluginManager {

    private static final Logger log = Logger.getLogger("com.xk72.charles.PluginManager");
    private static final String PLUGINS_DIRECTORY = "plugins";

    private static ClassLoader pluginClassLoader;

    /**
     * Load all CharlesToolProviders from the 'plugins' folder
     */
    public static List<CharlesToolProvider> loadToolProviders() {
        ClassLoader classLoader = getPluginClassLoader();
        // Without a plugins directory nothing is cached, so the result is an empty immutable list
        // and the directory is checked again on the next call.
        if (classLoader == null) return Collections.emptyList();

        Iterator<CharlesToolProvider> iter = ServiceLoader.load(CharlesToolProvider.class, classLoader).iterator();
        List<CharlesToolProvider> tools = new ArrayList<>();
        while (iter.hasNext()) {
            tools.add(iter.next());
        }

        return tools;
    }

    private static ClassLoader getPluginClassLoader() {
        if (pluginClassLoader == null) {
            // A relative path, resolved against the process's working directory.
            File plugins = new File(PLUGINS_DIRECTORY);
            if (plugins.exists()) {
                File files[] = plugins.listFiles(new JarFileFilter());
                URL jarURL[] = new URL[files.length];
                for (int i = 0; i < files.length; ++i) {
                    try {
                        jarURL[i] = files[i].toURI().toURL();
                    } catch (MalformedURLException e) {
                        // A jar whose path cannot be turned into a URL is logged, and the loop
                        // moves on to the next file.
                        log.log(Level.WARNING, e.toString(), e);
                    }
                }
                // The single-argument URLClassLoader delegates to the system class loader as its
                // parent.
                pluginClassLoader = new URLClassLoader(jarURL);
            }
        }
        return pluginClassLoader;
    }
}
