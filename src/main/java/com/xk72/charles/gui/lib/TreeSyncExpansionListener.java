/*
 * Mirrors expand and collapse events from a source tree onto a target tree. Each event path is
 * translated to the target through DontShowAgainOption helpers, either mapPathByRow or mapPath as
 * rowMode selects. Nothing happens when no matching path is found.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

final class TreeSyncExpansionListener implements TreeExpansionListener
{
    /**
     * Fixed at construction; when true, both events use mapPathByRow instead of mapPath.
     */
    private boolean rowMode;

    private JTree source;

    private JTree target;

    TreeSyncExpansionListener(boolean rowMode, JTree source, JTree target)
    {
        this.rowMode = rowMode;
        this.source = source;
        this.target = target;
    }

    @Override
    public final void treeExpanded(TreeExpansionEvent tee)
    {
        TreePath path = rowMode ? DontShowAgainOption.mapPathByRow(tee.getPath(), source, target) : DontShowAgainOption.mapPath(tee.getPath(), source, target);
        // A null mapping means the target has no counterpart, so the event is dropped rather than
        // expanding the wrong node.
        if (path != null)
        {
            target.expandPath(path);
        }
    }

    @Override
    public final void treeCollapsed(TreeExpansionEvent tee)
    {
        TreePath path = rowMode ? DontShowAgainOption.mapPathByRow(tee.getPath(), source, target) : DontShowAgainOption.mapPath(tee.getPath(), source, target);
        if (path != null)
        {
            target.collapsePath(path);
        }
    }
}
