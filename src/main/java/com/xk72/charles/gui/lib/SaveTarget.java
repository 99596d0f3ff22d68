package com.xk72.charles.gui.lib;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * A file-backed save destination: current file, filter, approval of a chosen file, and writing.
 */
public interface SaveTarget
{
    public File getFile();
    public FileFilter getFileFilter();

    // Returns the file to save to, possibly adjusted from the chosen one.
    public File approveFile(File f);

    public void setFile(File f);
    public void saveToFile(File f, FileFilter g) throws IOException;
}
