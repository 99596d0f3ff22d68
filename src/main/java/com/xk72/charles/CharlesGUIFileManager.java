/*
 * Supplies two Swing actions, one to open sessions and one to import files. Each builds a
 * multi-select file chooser that offers a combined "All Available" filter plus one filter for each
 * format field of the enclosing manager, shows it over the active window, and passes the chosen
 * files to openFiles or importFiles. Both actions list the same formats in the same order, so a
 * new format has to be added to both. Failures are caught and shown in an error dialog rather than
 * passed on.
 */
package com.xk72.charles;

import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.lib.StringUtils;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public final class CharlesGUIFileManager extends DefaultFileManager {
   /**
    * Used by the import action to record failures.
    */
   static final Logger logger = Logger.getLogger("com.xk72.charles.CharlesGUIFileManager");
   public final Action openAction = new CharlesAction("Open Session…", "Opens a previously saved Session") {
      @Override
      public void actionPerformed(ActionEvent e) {
         // A new chooser is built on each use, so filters are never added twice to the same
         // dialog.
         JFileChooser chooser = FileChooserUtil.configuredFileChooser();
         // Union of every format's extensions, so a file that any one of the single filters
         // accepts also shows under this one.
         ExtensionFileFilter allFilter = new ExtensionFileFilter();
         allFilter.addExtensions(CharlesGUIFileManager.this.sessionFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.jsonSessionFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.xmlSessionFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.legacyChlsFormat.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.harFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.traceFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.csvFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.pcapFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.sazFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.amfFormat.getExtensions());
         allFilter.setDescription("All Available");
         allFilter.setShowExtensions(false);
         chooser.addChoosableFileFilter(allFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.sessionFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.jsonSessionFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.xmlSessionFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.legacyChlsFormat);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.harFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.traceFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.csvFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.pcapFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.sazFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.amfFormat);
         // The combined filter is selected first, so every supported file is visible when the
         // dialog opens.
         chooser.setFileFilter(allFilter);
         // With multi-select on, getSelectedFiles returns every file the user picked.
         chooser.setMultiSelectionEnabled(true);
         // The active window may be null when no window of this application has focus, and the
         // dialog then has no parent.
         Window frame = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
         int result = chooser.showOpenDialog(frame);
         if (result == JFileChooser.APPROVE_OPTION) {
            try {
               // The whole selection goes in one call, so an exception from any file ends it and
               // is reported once.
               CharlesGUIFileManager.this.openFiles(chooser.getSelectedFiles());
            }
            catch (Exception ex) {
               ex.printStackTrace();
               final String msg = "Charles could not open this file due to the following error: " + StringUtils.describeException(ex);
               // The active window is looked up again because focus may have moved while the
               // chooser was open.
               frame = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
               ExtendedJOptionPane.showMessageDialog(frame, msg, "Open Failed", JOptionPane.ERROR_MESSAGE);
            }
         }
      }
   };
   /**
    * Same chooser and filters as openAction, but the selection is handed to importFiles instead of
    * openFiles.
    */
   public final Action importAction = new CharlesAction("Import…", "Import files into a Charles session") {
      @Override
      public void actionPerformed(ActionEvent e) {
         JFileChooser chooser = FileChooserUtil.configuredFileChooser();
         ExtensionFileFilter allFilter = new ExtensionFileFilter();
         allFilter.addExtensions(CharlesGUIFileManager.this.sessionFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.jsonSessionFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.xmlSessionFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.legacyChlsFormat.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.harFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.traceFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.csvFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.pcapFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.sazFilter.getExtensions());
         allFilter.addExtensions(CharlesGUIFileManager.this.amfFormat.getExtensions());
         allFilter.setDescription("All Available");
         allFilter.setShowExtensions(false);
         chooser.addChoosableFileFilter(allFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.sessionFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.jsonSessionFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.xmlSessionFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.legacyChlsFormat);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.harFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.traceFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.csvFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.pcapFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.sazFilter);
         chooser.addChoosableFileFilter(CharlesGUIFileManager.this.amfFormat);
         chooser.setFileFilter(allFilter);
         chooser.setMultiSelectionEnabled(true);
         Window frame = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
         int result = chooser.showOpenDialog(frame);
         if (result == JFileChooser.APPROVE_OPTION) {
            try {
               CharlesGUIFileManager.this.importFiles(chooser.getSelectedFiles());
            }
            catch (Exception ex) {
               // Logged at WARNING instead of printed, and the dialog shows only the
               // describeException text, without the prefix that the open action adds.
               CharlesGUIFileManager.logger.log(Level.WARNING, "Import Failed", ex);
               frame = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
               ExtendedJOptionPane.showMessageDialog(frame, StringUtils.describeException(ex), "Import Failed", JOptionPane.ERROR_MESSAGE);
            }
         }
      }
   };


}
