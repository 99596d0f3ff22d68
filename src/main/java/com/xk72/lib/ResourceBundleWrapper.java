package com.xk72.lib;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * A resource bundle that answers a missing key with the key itself, logging it, instead of
 * throwing MissingResourceException.
 */
public class ResourceBundleWrapper extends ResourceBundle {
    private static final Logger logger = Logger.getLogger("com.xk72.lib.ResourceBundleWrapper");

    private final ResourceBundle bundle;

    public ResourceBundleWrapper(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    protected Object handleGetObject(String key) {
        // containsKey also searches the wrapped bundle's parents, so getObject is reached only
        // when it will find the key.
        if (bundle.containsKey(key)) {
            return bundle.getObject(key);
        }
        logger.warning("Missing resource: " + key);
        // The key text stands in for the translation, and a warning is logged on every such
        // lookup.
        return key;
    }

    @Override
    public Enumeration<String> getKeys() {
        // Keys come only from the wrapped bundle; this wrapper adds none of its own.
        return bundle.getKeys();
    }
}
