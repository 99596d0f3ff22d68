/*
 * Installs handlers for the TERM and INT process signals, each consulting the same
 * TerminationCallback.
 */
package com.xk72.charles;

import java.util.logging.Level;
import java.util.logging.Logger;

import sun.misc.Signal;

public class TerminationImpl {

    private static final Logger logger = Logger.getLogger(TerminationImpl.class.getName());

    public static void registerTerminateHook(TerminationCallback terminationCallback) {
        // Each signal gets its own handler around the same callback. Both installs share one try,
        // so a failure on TERM skips INT. Any Throwable, such as an unsupported signal name, is
        // logged rather than thrown.
        try {
            new TerminationSignalHandler(terminationCallback).installOn(new Signal("TERM"));
            new TerminationSignalHandler(terminationCallback).installOn(new Signal("INT"));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Failed to install terminate hooks: " + t, t);
        }

    }
}
