/*
 * Adapts a SavableJPanel to SaveTarget. File queries, approval and assignment go to the panel, and
 * a save writes through the panel and then clears its dirty flag. With noFile set, getFile returns
 * null instead of the panel's file. The class also carries static helpers that build a display
 * path and label for a Transaction.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.TransactionSummary;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PanelSaveTask implements SaveTarget
{
    private SavableJPanel panel;
    private boolean noFile;

    @Override
    public final File getFile()
    {
        return noFile ? null : panel.file;
    }

    @Override
    public final FileFilter getFileFilter()
    {
        return null;
    }

    @Override
    public final File approveFile(File file)
    {
        return panel.approveFile(file);
    }

    @Override
    public final void setFile(File file)
    {
        panel.setFile(file);
    }

    @Override
    public final void saveToFile(File file, FileFilter fileFilter)
    {
        panel.saveToFile(file);
        // Runs only after panel.saveToFile returns normally, so the panel stays dirty if writing
        // throws.
        panel.setDirty(false);
    }

    PanelSaveTask(SavableJPanel panel, boolean noFile)
    {
        this.panel = panel;
        this.noFile = noFile;
    }

    public PanelSaveTask()
    {
        super();
    }

    /**
     * Builds on the short path form and appends the summary in parentheses when one exists, e.g.
     * path /api with summary S gives "/api (S)".
     */
    public static String transactionLabel(Transaction t, boolean fullPath)
    {
        String result = PanelSaveTask.transactionPath(t, false);
        Object summary = TransactionSummary.getSummary(t);
        if (summary != null)
        {
            result = result + " (" + summary + ")";
        }
        return result;
    }

    /**
     * A null file name gives <unknown>. An empty name is shown as /, or, with fullPath and a Path
     * parent, as that path's name plus /. Any other name is returned unchanged.
     */
    public static String transactionPath(Transaction t, boolean fullPath)
    {
        String p = t.getFileName();
        String result;

        if (p == null)
        {
            result = "<unknown>";
        }
        else if (p.length() == 0)
        {
            if (fullPath)
            {
                ModelNode n = t.getParent();
                if ((n instanceof Host))
                {
                    result = "/";
                }
                else if ((n instanceof Path))
                {
                    // Example: a parent Path whose name is /api gives /api/.
                    result = ((Path) n).getPathName() + "/";
                }
                else
                {
                    result = "/";
                }
            }
            else
            {
                result = "/";
            }
        }
        else
        {
            result = p;
        }

        return result;
    }
}
