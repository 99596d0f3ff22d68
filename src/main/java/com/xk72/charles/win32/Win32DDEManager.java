package com.xk72.charles.win32;

import com.xk72.charles.gui.transaction.viewers.protobuf.MainClassInvoker;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Win32DDEManager {

    static final Logger LOG = Logger.getLogger(Win32DDEManager.class.getName());

    public static void execute(String fn) {
        try {
            // Runs Execute's main by class name with the file name as its only argument; any
            // failure is logged and never thrown.
            MainClassInvoker.runMain(Win32DDEManager$Execute.class.getName(), new String[]{fn}, MainClassInvoker.defaultOptions());
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Win32DDEManager failed to execute: " + ex, ex);
        }
    }

    public static void activate(String fn) {
        try {
            // fn is not passed on; Activate receives null args.
            MainClassInvoker.runMain(Win32DDEManager$Activate.class.getName(), null, MainClassInvoker.defaultOptions());
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Win32DDEManager failed to activate: " + ex, ex);
        }
    }



}
