/*
 * Turns every tree model event into a highlight request on the HighlightTree, using the event's
 * parent path. For childInserted, it appends the first reported child to that path.
 */
package com.xk72.charles.gui.lib.tree;

import javax.swing.event.TreeModelEvent;

final class HighlightModelListener implements ChildInsertListener
{
    private HighlightTree tree;
    
    HighlightModelListener(HighlightTree theTree)
    {
        tree = theTree;
    }

    @Override
    public final void treeStructureChanged(TreeModelEvent theEvent)
    {
    	tree.highlightPath(theEvent.getTreePath());
    }

    @Override
    public final void treeNodesRemoved(TreeModelEvent theEvent)
    {
    	tree.highlightPath(theEvent.getTreePath());
    }

    @Override
    public final void treeNodesInserted(TreeModelEvent theEvent)
    {
        tree.highlightPath(theEvent.getTreePath());
    }

    @Override
    public final void treeNodesChanged(TreeModelEvent theEvent)
    {
    	tree.highlightPath(theEvent.getTreePath());
    }

    @Override
    public final void childInserted(TreeModelEvent theEvent)
    {
        // Only the first child in the event is highlighted, even if several are listed.
        tree.highlightPath(theEvent.getTreePath().pathByAddingChild(theEvent.getChildren()[0]));
    }
}
