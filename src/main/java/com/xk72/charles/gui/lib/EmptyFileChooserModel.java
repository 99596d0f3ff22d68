package com.xk72.charles.gui.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Save target with no initial file and no file filter
 */
public abstract class EmptyFileChooserModel implements SaveTarget {

  /** No initial file */
  public final File getFile() {
    // These methods are final, so subclasses keep the empty defaults and cannot supply an initial
    // file or filter.
    return null;
  }

  /** No file filter */
  public final FileFilter getFileFilter() {
    return null;
  }

  /** Accepts the selected file unchanged */
  public final File approveFile(File file) {
    return file;
  }

  /** Ignores the selected file */
  public final void setFile(File file) {}

}
