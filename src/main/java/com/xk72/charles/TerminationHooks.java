/*
 * Registers a termination callback by calling the static registerTerminateHook of TerminationImpl,
 * which is loaded by name through reflection. If the class or method is absent or the call throws,
 * a severe log entry is written and nothing is registered.
 */
package com.xk72.charles;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TerminationHooks {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.Termination");

    public static void installTerminateHook(TerminationCallback hook) {
        try {
            Class cls = Class.forName("com.xk72.charles.TerminationImpl");
            Method method = cls.getMethod("registerTerminateHook", new Class[]{TerminationCallback.class});
            method.invoke(null, new Object[]{hook});

        } catch (Throwable th) {
            LOG.log(Level.SEVERE, "Failed to register terminate hook: " + th, th);
        }
    }

}
