/*
 * Shows an Expand/Collapse popup menu for a tree's selected paths when the platform popup trigger
 * fires. The clicked row is selected first unless it is already selected, so right-clicking inside
 * a multi-selection keeps the whole selection.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.lib.actions.CollapsePathAction;
import com.xk72.charles.gui.lib.actions.ExpandPathAction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

final class TreePopupListener extends MouseAdapter {
    private JTree tree;
    private JTable table;

    TreePopupListener(JTree tree, JTable table) {
        this.tree = tree;
        this.table = table;
    }

    /**
     * Both press and release are checked because platforms differ on which one is the popup
     * trigger.
     */
    public final void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger())
            showPopup(e);
    }

    public final void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger())
            showPopup(e);
    }

    private void selectPathAt(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        // A click on empty space gives a null path, which clears the selection, and showPopup then
        // stops because getSelectionPaths returns null.
        if (!tree.isPathSelected(path))
            tree.setSelectionPath(path);
    }

    private void showPopup(MouseEvent e) {
        selectPathAt(e);

        TreePath[] paths = tree.getSelectionPaths();

        // No menu appears when nothing is selected or canExpand rejects the selected paths.
        if (paths == null || !ExpandPathAction.canExpand(tree, paths))
            return;

        JPopupMenu popup = new JPopupMenu();
        popup.add(new ExpandPathAction(tree, paths));
        popup.add(new CollapsePathAction(tree, paths));

        popup.show(table, e.getX(), e.getY());
    }
}
