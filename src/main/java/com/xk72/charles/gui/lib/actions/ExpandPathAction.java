/*
 * Swing action labelled "Expand All" that passes each stored path to
 * DontShowAgainOption.setExpandedFromPath with true. It also offers a check on whether any path
 * can be expanded.
 */
package com.xk72.charles.gui.lib.actions;

import com.xk72.charles.gui.lib.DontShowAgainOption;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class ExpandPathAction extends AbstractAction
{
    private final JTree tree;
    private final TreePath[] paths;

    /**
     * Takes the selection at construction time, not when the action fires.
     */
    public ExpandPathAction(JTree tree)
    {
        this(tree, tree.getSelectionPaths());
    }

    public ExpandPathAction(JTree tree, TreePath[] paths)
    {
        super("Expand All");
        this.tree = tree;
        this.paths = paths;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        for (TreePath path : paths)
        {
            DontShowAgainOption.setExpandedFromPath(tree, path, true);
        }
    }

    /**
     * Returns true at the first path whose last node the model reports as a non-leaf. An empty
     * array returns false.
     */
    public static boolean canExpand(JTree tree, TreePath[] paths)
    {
        for (TreePath path : paths)
        {
            Object obj = path.getLastPathComponent();
            if (!tree.getModel().isLeaf(obj))
            {
                return true;
            }
        }
        return false;
    }
}
