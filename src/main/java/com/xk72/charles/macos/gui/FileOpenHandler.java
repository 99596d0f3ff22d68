/*
 * Handles requests from macOS to open files in the running application. The event's file list goes
 * to the shared file manager. If opening fails, the failure is logged and the user is told.
 */
package com.xk72.charles.macos.gui;

import com.apple.eawt.AppEvent;
import com.apple.eawt.OpenFilesHandler;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.lib.StringUtils;

import java.awt.KeyboardFocusManager;
import java.util.logging.Level;

import javax.swing.JOptionPane;

final class FileOpenHandler implements OpenFilesHandler {

	private MacOSGUIImpl owner;
	  
	FileOpenHandler(MacOSGUIImpl owner) {
	  super();
	}

	public final void openFiles(AppEvent.OpenFilesEvent ofe) {
	  try {
	    // Any exception thrown while opening is caught, so a bad file cannot escape into the
	    // system event callback.
	    CharlesContext.getInstance().getFileManager().openFiles(ofe.getFiles());
	  } catch (Exception e) {
	    MacOSGUIImpl.LOG.log(Level.WARNING, e.toString(), e);
	    // The event carries no window, so the error dialog is parented to whichever window has
	    // keyboard focus at that moment.
	    ExtendedJOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), 
	                                          "Charles could not open this file due to the following error: "+StringUtils.describeException(e), 
	                                          "Open Failed",
	                                          JOptionPane.ERROR_MESSAGE);
	  } 
	}

}
