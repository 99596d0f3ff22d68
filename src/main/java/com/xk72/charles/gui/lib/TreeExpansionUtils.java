/*
 * Static helpers for JTree expansion: expanding or collapsing to a depth, saving and restoring
 * per-row expansion, mapping a path between trees by child index or by row, and linking two trees
 * through expansion listeners. The public expand and collapse methods delegate to
 * DontShowAgainOption, while the rest work directly on the JTree and its TreeModel.
 */
package com.xk72.charles.gui.lib;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class TreeExpansionUtils
{
    /**
     * Used as the depth when no limit is wanted, since no real tree is deep enough to count it
     * down to zero.
     */
    private static final int MAX_DEPTH = Integer.MAX_VALUE;

    public static void setExpanded(JTree theTree,  boolean theExpand)
    {
        DontShowAgainOption.setExpandedToDepth(theTree, theExpand, MAX_DEPTH);
    }

    public static void setExpandedToDepth(JTree theTree, boolean theExpand, int theDepth)
    {
        Object root = theTree.getModel().getRoot();
        TreePath rootPath = new TreePath(root);
        DontShowAgainOption.setExpanded(theTree, rootPath, theExpand, theDepth);
    }

    public static void setPathExpanded(JTree theTree, TreePath thePath, boolean theExpand)
    {
        DontShowAgainOption.setExpanded(theTree, thePath, theExpand, MAX_DEPTH);
    }

    public static void setPathExpandedToDepth(JTree theTree, TreePath thePath, boolean theExpand, int theDepth)
    {
        DontShowAgainOption.setExpandedRecursive(theTree, thePath, theExpand, theDepth, new HashSet<Object>());
    }

    /**
     * Visits children only while theDepth is above zero, handing each child path to
     * DontShowAgainOption.setExpandedRecursive with theDepth - 1. It then always expands or
     * collapses thePath itself, so children are processed before their parent. A node object
     * already in theExpandedNodes has its children skipped, so a node reached twice is walked
     * once.
     */
    private static void setPathExpandedRecursive(JTree theTree, TreePath thePath, boolean theExpand, int theDepth, Set<Object> theExpandedNodes)
    {
        if (theDepth > 0)
        {
            Object x = thePath.getLastPathComponent();
            if (!theExpandedNodes.contains(x))
            {
                theExpandedNodes.add(x);
                TreeModel model = theTree.getModel();
                if (model.getChildCount(x) >= 0)
                {
                    int count = model.getChildCount(x);
                    for (int i = 0; i < count; i++)
                    {
                        Object child = model.getChild(x, i);
                        TreePath tp = thePath.pathByAddingChild(child);
                        DontShowAgainOption.setExpandedRecursive(theTree, tp, theExpand, theDepth - 1, theExpandedNodes);
                    }
                }
            }
        }

        if (theExpand)
        {
            theTree.expandPath(thePath);
        }
        else
        {
            theTree.collapsePath(thePath);
        }
    }

    /**
     * Holds one flag per currently displayed row, so the array only fits the visible layout it was
     * taken from.
     */
    public static boolean[] getExpansionState(JTree theTree)
    {
        boolean[] b = new boolean[theTree.getRowCount()];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = theTree.isExpanded(i);
        }
        return b;
    }

    /**
     * Ascending order matters: expanding a row inserts its children right below it, which
     * recreates the row numbering the later flags were captured against.
     */
    public static void setExpansionState(boolean[] theExpanded, JTree theTree)
    {
        for (int i = 0; i < theExpanded.length; i++)
        {
            if (theExpanded[i])
            {
                theTree.expandRow(i);
            }
            else
            {
                theTree.collapseRow(i);
            }
        }
    }

    /**
     * Maps by position. For example, root > A > C, with A at index 0 and C at index 2, becomes the
     * target root's child 0 and then that node's child 2. Returns null when a source node is not
     * under its parent or the target has no child at that index.
     */
    public static TreePath mapPath(TreePath theSource, JTree theSourceTree, JTree theTargetTree)
    {
        Object[] sourcePathObjects = theSource.getPath();
        Object[] targetPathObjects = new Object[sourcePathObjects.length];

        // Link roots.
        targetPathObjects[0] = theTargetTree.getModel().getRoot();

        // Now for each path, find corresponding target value.
        for (int i = 1; i < sourcePathObjects.length; i++)
        {
            Object parent = sourcePathObjects[i - 1];
            Object src = sourcePathObjects[i];

            // Get index of the source node under its parent in the source tree.
            TreeModel srcModel = theSourceTree.getModel();
            int index = srcModel.getIndexOfChild(parent, src);
            if (index == -1)
            {
                return null;
            }

            // Find the child at the same index in the target tree.
            TreeModel targetModel = theTargetTree.getModel();
            // The bounds check comes first, so a shorter target branch gives null instead of an
            // out-of-range lookup.
            Object dst = index < targetModel.getChildCount(targetPathObjects[i - 1]) ? targetModel.getChild(targetPathObjects[i - 1], index) : null;
            if (dst == null)
            {
                return null;
            }

            // Stick the node into the corresponding position in result array.
            targetPathObjects[i] = dst;
        }

        return new TreePath(targetPathObjects);
    }

    public static TreePath mapPathByRow(TreePath theSource, JTree theSourceTree, JTree theTargetTree)
    {
        // Returns null when the source path is not showing, and the target's getPathForRow
        // likewise gives null for a row it does not have.
        int row = theSourceTree.getRowForPath(theSource);
        if (row != -1)
        {
            return theTargetTree.getPathForRow(row);
        }
        else
        {
            return null;
        }
    }

    public static void linkExpansion(JTree tree1, JTree tree2, boolean synchroniseSelection)
    {
        // Prepare to sync expansion state of both trees.
        tree1.addTreeExpansionListener(new TreeExpansionSyncListener(synchroniseSelection, tree1, tree2));
        // Each listener receives its own tree first and the other tree second.
        tree2.addTreeExpansionListener(new TreeExpansionSyncListener(synchroniseSelection, tree2, tree1));
    }

}
