/*
 * Opens a file in the application or brings the application to the front. execute and activate
 * start a nested class's main by name through ClassRunner with its cached loader, and that main
 * posts a Runnable to the Swing event thread, which does the work. A failure to start the class is
 * logged as severe and not rethrown.
 */
package com.xk72.charles.win32;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.lib.StringUtils;
import com.xk72.lib.ClassRunner;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class Win32DDEManager {

    static final Logger LOG = Logger.getLogger(Win32DDEManager.class.getName());

    public static void execute(String fn) {
        try {
            ClassRunner.runMain(Execute.class.getName(), new String[]{fn}, ClassRunner.getCachedLoader());
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Win32DDEManager failed to execute: " + ex, ex);
        }
    }

    public static void activate(String fn) {
        try {
            // fn is not passed on; null goes as the argument array, which Activate.main never
            // reads.
            ClassRunner.runMain(Activate.class.getName(), null, ClassRunner.getCachedLoader());
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Win32DDEManager failed to activate: " + ex, ex);
        }
    }

    public static class Execute implements Runnable {

        // Entry point, started by class name from Win32DDEManager.execute
        public static void main(String[] args) {
            // args[0] must hold the file path. The work is posted to the Swing event thread
            // instead of running on the caller's thread.
            SwingUtilities.invokeLater(new Execute(args[0]));
        }

        private final String path;

        private Execute(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            try {
                CharlesContext.getInstance().getFileManager().openFile(new File(path));
            } catch (IOException ex) {
                Win32DDEManager.LOG.log(Level.WARNING, ex.toString(), ex);
                CharlesContext.getInstance().error("Open Failed", "Charles could not open this file due to the following error: " + StringUtils.describeException(ex));
            }

            // Activation runs after the open attempt whether it worked or not, so the window comes
            // forward showing either the file or the error.
            CharlesContext.getInstance().activate();
        }

    }

    public static class Activate implements Runnable {

        // Entry point, started by class name from Win32DDEManager.activate
        public static void main(String[] args) {
            SwingUtilities.invokeLater(new Activate());
        }

        @Override
        public void run() {
            CharlesContext.getInstance().activate();
        }
    }
}
