package com.xk72.lib;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader that asks the wrapped URLClassLoader first and to which more URLs can be added.
 */
public class UrlClassLoaderWrapper extends URLClassLoader {

    public UrlClassLoaderWrapper(URLClassLoader loader) {
        // Starts with no URLs of its own. The given loader is the parent, so any class it can find
        // wins.
        super(new URL[0], loader);
    }

    /**
     * Public here, where the base is protected, so URLs can be added after construction.
     */
    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }
}
