/*
 * Static helpers that name a Transaction for display. The label is built from
 * PanelSaveTask.transactionPath in short form plus the summary. transactionPath here applies the
 * same path rules as PanelSaveTask's copy.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.TransactionSummary;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

public final class TransactionNames
{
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
     * Example: with fullPath true, an empty file name under a Path named /api gives /api/, and
     * under a Host or any other parent it gives /. A null name gives <unknown>, and a non-empty
     * name is returned as is.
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
