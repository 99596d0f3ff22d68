/*
 * Swing action labelled "Collapse All" that, when fired, passes each stored path to
 * DontShowAgainOption.setExpandedFromPath with false.
 */
package com.xk72.charles.gui.lib.actions;

import com.xk72.charles.gui.lib.DontShowAgainOption;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class CollapsePathAction extends AbstractAction
{
    private final JTree tree;
    private final TreePath[] paths;

    /**
     * Stores the selection as it is when the action is built, not when it is later fired.
     */
    public CollapsePathAction(JTree tree)
    {
        this(tree, tree.getSelectionPaths());
    }

    public CollapsePathAction(JTree tree, TreePath[] paths) {
        super("Collapse All");
        this.tree = tree;
        this.paths = paths;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        for (TreePath path : paths)
        {
            DontShowAgainOption.setExpandedFromPath(tree, path, false);
        }
    }
}
