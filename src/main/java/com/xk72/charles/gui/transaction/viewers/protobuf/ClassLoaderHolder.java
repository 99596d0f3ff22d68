/*
 * Resolves a type URL, as carried by a protobuf Any, to a message codec and parses the payload
 * bytes with it. It also offers static helpers that cache a wrapped context class loader and run a
 * class's main method under a chosen loader. parseMessage calls findMessageType, which splits the
 * URL into host and type name. It picks the constructor's descriptor set for the googleapis host,
 * or loads one for any other host. On any failure it falls back to the shared viewer registry. The
 * class loader is static state shared by all callers, filled on the first getClassLoader call.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.xk72.charles.CharlesContext;
import com.xk72.lib.UrlClassLoaderWrapper;
import com.app.protobuf.DescriptorFileSet;
import com.app.protobuf.MessageCodec;
import com.app.protobuf.NoSuchMessageTypeException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

public class ClassLoaderHolder {

    /**
     * Descriptor set used directly for "type.googleapis.com" URLs and passed as the base set when
     * loading descriptors for other hosts.
     */
    private DescriptorFileSet descriptorSource;

    public ClassLoaderHolder(DescriptorFileSet descriptorRegistry) {
        this.descriptorSource = descriptorRegistry;
    }

    /**
     * The payload stream is closed by try-with-resources. An IOException from reading it is
     * rethrown unchecked, so callers see no checked exception.
     */
    public final ProtobufSupport parseMessage(String anyType, ByteString valueData) {
        MessageCodec messageCodec = findMessageType(anyType);
        try (InputStream input = valueData.newInput()) {
            return new ProtobufSupport(messageCodec.getRegistry(), messageCodec.parseBinary(input));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private MessageCodec findMessageType(String anyType) {
        String host, type;
        // The split is at the last slash, so "type.googleapis.com/pkg.Msg" gives host
        // "type.googleapis.com" and type "pkg.Msg", and "a/b/pkg.Msg" gives host "a/b".
        int ix = anyType.lastIndexOf('/');
        if (ix < 0) {
            host = null;
            type = anyType;
        } else {
            host = anyType.substring(0, ix);
            type = anyType.substring(ix + 1);
        }
        try {
            DescriptorFileSet descriptorRegistry3;
            if (host.equals("type.googleapis.com")) {
                descriptorRegistry3 = this.descriptorSource;
            } else {
                descriptorRegistry3 = this.findDescriptor(host);
            }
            return descriptorRegistry3.getMessageType(type);
        } catch (Exception e) {
            // fall back to the default registry, first by type name, then its default message type
            try {
                return AbstractProtocolBuffersViewer.getDescriptorRegistry().getSource().getMessageType(type);
            } catch (NoSuchMessageTypeException noSuchMessageTypeException) {
                try {
                    return AbstractProtocolBuffersViewer.getDescriptorRegistry().getSource().getMessageType(null);
                } catch (NoSuchMessageTypeException ex) {
                    // If both fallbacks fail, the exception from the by-name lookup is the one
                    // wrapped, not the one from the default lookup.
                    throw new RuntimeException(noSuchMessageTypeException);
                }
            }
        }
    }

    /**
     * Cache and TTL settings are read from the current configuration on every call, so a settings
     * change applies to the next lookup.
     */
    private DescriptorFileSet findDescriptor(String host) {
        if (host.equals("type.googleapis.com")) {
            return descriptorSource;
        } else {
            return AbstractProtocolBuffersViewer.getDescriptorRegistry().loadFromPaths(descriptorSource,
                    (CharlesContext.getInstance().getConfiguration().getProtobufConfiguration()).isCacheDescriptors(),
                    (CharlesContext.getInstance().getConfiguration().getProtobufConfiguration()).getHeuristicTTL(),
                    host);
        }
    }

    public ClassLoaderHolder() {
    }

    /**
     * Shared cache for getClassLoader, set on first use; being public, other code can also replace
     * it.
     */
    public static ClassLoader classLoader;

    /**
     * A context loader that is a URLClassLoader is stored inside a UrlClassLoaderWrapper; any
     * other loader is stored as is. Later calls return the cached value without checking the
     * thread again.
     */
    public static ClassLoader getClassLoader() {
        if (classLoader == null) {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader instanceof URLClassLoader) {
                UrlClassLoaderWrapper urlClassLoaderWrapper = new UrlClassLoaderWrapper((URLClassLoader) classLoader);
                classLoader = urlClassLoaderWrapper;
            }
            ClassLoaderHolder.classLoader = classLoader;
        }
        return classLoader;
    }

    /**
     * The loaded class's public static main(String[]) runs with the given loader as the thread's
     * context loader. The previous loader is restored in finally, even when main throws.
     */
    public static void runMain(String className, String[] args, ClassLoader classLoader) throws Throwable {
        ClassLoader existingClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            Class<?> loadClass = classLoader.loadClass(className);
            Method method = loadClass.getMethod("main", String[].class);
            try {
                // The cast to Object passes the array as the single main argument instead of
                // spreading it as varargs.
                method.invoke(null, (Object) (args));
            } catch (InvocationTargetException ex) {
                // The wrapper is unwrapped so callers get the exception main actually threw.
                throw ex.getTargetException();
            }
        } finally {
            Thread.currentThread().setContextClassLoader(existingClassLoader);
        }
    }

    private static void runTask(String str, ClassLoader classLoader) throws Throwable {
        Class<?> loadClass = classLoader.loadClass(str);
        Object newInstance = loadClass.newInstance();
        Method method = loadClass.getMethod("run", new Class[0]);
        try {
            method.invoke(newInstance, new Object[0]);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
