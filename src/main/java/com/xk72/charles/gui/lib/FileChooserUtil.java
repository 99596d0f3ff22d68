/*
 * Supplies one lazily created JFileChooser shared across the application and drives the
 * save-dialog flow for a SaveTarget. configuredFileChooser builds the shared chooser on first use,
 * starting in the startup configuration's current directory when that directory exists, and resets
 * filters, title, button text and selection mode on every call. saveFileNamed can pre-fill the
 * file name, then repeats the save dialog until a file is approved and any overwrite is confirmed,
 * adjusting the extension against an ExtensionFileFilter. It then writes through
 * FileCopier.writeAtomically with a LayoutFactory and records the file on the target. Write
 * failures are logged and shown in an error dialog, not thrown.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.lib.StringUtils;
import com.xk72.charles.repeat.FileCopier;

import java.awt.KeyboardFocusManager;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

public final class FileChooserUtil {

   private static final Logger log = Logger.getLogger(FileChooserUtil.class.getName());

   /**
    * Null until the first configuredFileChooser call, then reused, so the chooser keeps its last
    * directory between dialogs.
    */
   private static JFileChooser sharedFileChooser;

   public static JFileChooser configuredFileChooser() {
      if (sharedFileChooser == null) {
         String currentDirectory = CharlesContext.getInstance().getConfiguration().getStartupConfiguration().getCurrentDirectory();
         File directory = null;
         if (currentDirectory != null) {
            directory = new File(currentDirectory);
            // A configured directory that no longer exists falls back to the chooser's default
            // directory.
            if (!directory.exists()) {
               directory = null;
            }
         }
         if (directory != null) {
            sharedFileChooser = new JFileChooser(directory);
         } else {
            sharedFileChooser = new JFileChooser();
         }
      }
      // These settings are reapplied on every call, not only at creation, so filters or selection
      // modes set by an earlier caller do not carry over into the next dialog.
      sharedFileChooser.setAcceptAllFileFilterUsed(true);
      sharedFileChooser.resetChoosableFileFilters();
      sharedFileChooser.setDialogTitle(null);
      sharedFileChooser.setApproveButtonText(null);
      sharedFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      sharedFileChooser.setMultiSelectionEnabled(false);
      return sharedFileChooser;
   }

   /**
    * Returns null if configuredFileChooser has never been called.
    */
   public static JFileChooser getSharedFileChooser() {
      return sharedFileChooser;
   }

   /**
    * setFileName is not part of FileChooserUI, so it is looked up reflectively on the
    * look-and-feel class. A UI without a public setFileName, or a call that fails, is skipped
    * silently and the name field keeps its current text.
    */
   private static void trySetFileName(JFileChooser fileChooser, String name) {
      FileChooserUI ui = fileChooser.getUI();
      try {
         Method method = ui.getClass().getMethod("setFileName", new Class[]{String.class});
         method.invoke(ui, name);
      } catch (NoSuchMethodException ignored) {
         // ignored
      } catch (SecurityException ignored) {
         // ignored
      } catch (IllegalAccessException ignored) {
         // ignored
      } catch (IllegalArgumentException ignored) {
         // ignored
      } catch (InvocationTargetException ignored) {
         // ignored
      }
   }

   public static boolean saveFile(JFileChooser fileChooser, SaveTarget saveTarget) {
      // Passing no suggested name leaves the chooser's name field as it was.
      return saveFileNamed(fileChooser, null, saveTarget);
   }

   /**
    * A file already held by the target skips the dialog. Otherwise the dialog repeats until it is
    * cancelled or a file is accepted. Returns true only after a successful save.
    */
   public static boolean saveFileNamed(JFileChooser fileChooser, String suggestedFileName, SaveTarget saveTarget) {
      // This is done before the dialog opens so the suggestion is already in the name field when
      // it appears.
      if (suggestedFileName != null) {
         trySetFileName(fileChooser, suggestedFileName);
      }

      FileFilter fileFilter = null;
      final File saveFile = saveTarget.getFile();
      File file = saveFile;
      if (file == null) {
         int result;
         // The loop ends on cancel or close, on approval with no selected file, or at the break
         // once a file is accepted; continue reopens the dialog.
         while ((result = fileChooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow())) == JFileChooser.APPROVE_OPTION
            && (file = fileChooser.getSelectedFile()) != null) {
            // The target may hand back a different file, and the rest of this round works on that
            // result.
            file = saveTarget.approveFile(file);
            fileFilter = fileChooser.getFileFilter();
            if (file.getName().indexOf('.') == -1) {   // no dot means no extension
               if (!(fileFilter instanceof ExtensionFileFilter)) {
                  // With no extension filter selected there is no extension to append, so the user
                  // is told and the dialog reopens.
                  ExtendedJOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), "Please choose a file type and try again.", "Save Failed", JOptionPane.ERROR_MESSAGE);
                  continue;
               }
               // For example, the name "report" with a filter whose extension is "xml" becomes
               // "report.xml" in the same directory.
               file = new File(file.getParentFile(), file.getName() + "." + ((ExtensionFileFilter) fileFilter).getExtension());
            } else if (!(fileFilter instanceof ExtensionFileFilter)) {
               // Everything after the first dot counts as the extension, so "a.tar.gz" gives
               // "tar.gz". A matching choosable filter becomes the layout filter; if none matches,
               // the chooser's current filter is kept.
               String extension = file.getName().substring(file.getName().indexOf('.') + 1);
               FileFilter[] filefilters = fileChooser.getChoosableFileFilters();
               for (FileFilter ff : filefilters) {
                  if (ff instanceof ExtensionFileFilter && extension.equals(((ExtensionFileFilter) ff).getExtension())) {
                     fileFilter = ff;
                     break;
                  }
               }
            }
            // Accepts the file when it does not exist or when the user picks Replace (option 0);
            // Cancel or closing the prompt reopens the save dialog.
            if (!file.exists() || ExtendedJOptionPane.showOptionDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), "A file named \"" + file.getName() + "\" already exists.",
               "Replace Existing File", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[]{"Replace", "Cancel"}, "Replace") == 0) {
               break;
            }
         }
         // a cancelled dialog must not save a file picked in an earlier round
         if (result != JFileChooser.APPROVE_OPTION) {
            file = null;
         }
      }

      // A file is present here either because the target already had one or because the dialog
      // accepted one.
      if (file != null) {
         try {
            // Writes the file before telling the target, so setFile is only reached once the
            // write succeeded.
            FileCopier.writeAtomically(file, new LayoutFactory(saveTarget, fileFilter));
            saveTarget.setFile(file);
         } catch (Exception e) {
            log.log(Level.WARNING, e.toString(), e);
            // A ConcurrentModificationException is taken to mean the session changed mid-write and
            // gets its own message; any other exception is described with
            // StringUtils.describeException.
            if (e instanceof ConcurrentModificationException) {
               ExtendedJOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), "The recording session was updated while being saved to file, please try again." +
                  "\n\nYou may need to stop recording to successfully complete the operation.", "Save Failed", JOptionPane.ERROR_MESSAGE);
            } else {
               ExtendedJOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), StringUtils.describeException(e), "Save Failed", JOptionPane.ERROR_MESSAGE);
            }
            // The failure is reported only through the dialog and this false result; nothing is
            // rethrown.
            return false;
         }
      }
      // True after a successful write; false when the dialog was cancelled or closed without a
      // file.
      return file != null;
   }
}
