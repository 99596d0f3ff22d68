/*
 * Turns the package name into a resource path and asks this class's loader for every root holding
 * it. File roots are walked recursively as directories, and jar roots entry by entry. Both walks
 * build a binary class name and pass it to check, which adds the class to the shared list when the
 * checker accepts it. An IOException while listing roots or opening a jar ends the scan, and the
 * classes found so far are still returned.
 */
package com.renleto.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

/**
 * Finds the classes in a package and its subpackages, in class directories and jars alike, that
 * an AnnotationChecker accepts. Classes are loaded without being initialised; one that cannot be
 * loaded is skipped.
 */
final class ClassScanner {
    private final String basePackage;
    private final AnnotationChecker<?> checker;

    ClassScanner(String basePackage, AnnotationChecker<?> checker) {
        this.basePackage = basePackage;
        this.checker = checker;
    }

    Collection<Class<?>> findClasses() {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        ClassLoader loader = ClassScanner.class.getClassLoader();
        String path = basePackage.replace('.', '/');
        try {
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    // The URL path is percent-encoded, e.g. a space as %20, so it is decoded
                    // before being used as a file path.
                    scanDirectory(new File(URLDecoder.decode(root.getPath(), StandardCharsets.UTF_8.name())), basePackage, loader, classes);
                } else if ("jar".equals(root.getProtocol())) {
                    scanJar(root, path, loader, classes);
                }
            }
        } catch (IOException e) {
            ConfigurationFiles.logger.log(Level.WARNING, "Failed to scan " + basePackage + " for configuration classes", e);
        }
        return classes;
    }

    private void scanDirectory(File dir, String packageName, ClassLoader loader, List<Class<?>> classes) {
        File[] files = dir.listFiles();
        // listFiles gives null when the path is not a readable directory; that branch is then
        // skipped.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                scanDirectory(file, packageName + "." + name, loader, classes);
            } else if (name.endsWith(".class")) {
                // Drops the six characters of .class, so Foo.class in subdirectory a of package x
                // gives x.a.Foo.
                check(packageName + "." + name.substring(0, name.length() - 6), loader, classes);
            }
        }
    }

    private void scanJar(URL root, String path, ClassLoader loader, List<Class<?>> classes) throws IOException {
        URLConnection connection = root.openConnection();
        if (!(connection instanceof JarURLConnection)) {
            return;
        }
        JarFile jar = ((JarURLConnection) connection).getJarFile();
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // The trailing slash keeps a sibling such as x/ab out when scanning x/a, while nested
            // packages still match.
            if (name.startsWith(path + "/") && name.endsWith(".class")) {
                check(name.substring(0, name.length() - 6).replace('/', '.'), loader, classes);
            }
        }
    }

    private void check(String className, ClassLoader loader, List<Class<?>> classes) {
        try {
            // Passing false keeps static initialisers from running; Throwable is caught so that
            // linkage errors from missing dependencies also just skip the class.
            Class<?> cls = Class.forName(className, false, loader);
            if (checker.accept(cls)) {
                classes.add(cls);
            }
        } catch (Throwable t) {
            ConfigurationFiles.logger.log(Level.FINE, "Skipping " + className, t);
        }
    }
}
