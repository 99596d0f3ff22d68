/*
 * Loads a class by name through a given class loader and invokes either its static main or a
 * no-argument run on a new instance. When the invoked code throws, the exception it threw is
 * rethrown instead of the reflection wrapper. getCachedLoader builds one loader from the calling
 * thread's context loader on first use, wrapping it when it is a URLClassLoader, and returns that
 * same loader afterwards.
 */
package com.xk72.lib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

public final class ClassRunner {

    private static ClassLoader loader;

    public static ClassLoader getCachedLoader() {
        // Built once; later calls return the first loader even from threads with a different
        // context loader.
        if (ClassRunner.loader == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader instanceof URLClassLoader) {
                loader = new UrlClassLoaderWrapper((URLClassLoader) loader);
            }
            ClassRunner.loader = loader;
        }
        return ClassRunner.loader;
    }

    public static void runMain(String className, String[] args, ClassLoader loader) throws Throwable {
        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The target loader is the context loader while main runs, so code in main that asks
            // for the context loader gets it. The finally block restores the caller's loader even
            // when main throws.
            Thread.currentThread().setContextClassLoader(loader);
            Class cls = loader.loadClass(className);
            // Looks up a public main(String[]); a missing one throws NoSuchMethodException before
            // anything runs.
            Method m = cls.getMethod("main", new Class[]{String[].class});
            try {
                // Null receiver because main is static; args is wrapped so it arrives as the
                // single String[] parameter.
                m.invoke(null, new Object[]{args});
            } catch (InvocationTargetException e) {
                // Rethrows the exception thrown by the invoked code, so callers see its real type.
                throw e.getTargetException();
            }
        } finally {
            Thread.currentThread().setContextClassLoader(currentLoader);
        }
    }

    private static void runInstance(String className, ClassLoader loader) throws Throwable {
        Class cls = loader.loadClass(className);
        // Requires an accessible no-argument constructor.
        Object instance = cls.newInstance();
        Method m = cls.getMethod("run", new Class[]{});
        try {
            m.invoke(instance, new Object[]{});
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
