package com.xk72.charles.win32;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.lib.FileNameEncoder;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class Win32DDEManager$Execute implements Runnable {

    // Entry point, started by class name from Win32DDEManager.execute
    public static void main(String[] args) {
        // Expects at least one argument; the file is opened later on the Swing event thread.
        SwingUtilities.invokeLater(new Win32DDEManager$Execute(args[0]));
    }

    private final String path;

    private Win32DDEManager$Execute(String path) {
        this.path = path;
    }

    @Override
    public void run() {
        try {
            CharlesContext.getInstance().getFileManager().openFile(new File(path));
        } catch (IOException ex) {
            Win32DDEManager.LOG.log(Level.WARNING, ex.toString(), ex);
            // When the open fails the user sees an error, and the application is still activated
            // below.
            CharlesContext.getInstance().error("Open Failed", "Charles could not open this file due to the following error: " + FileNameEncoder.describeException(ex));
        }

        CharlesContext.getInstance().activate();
    }

}
