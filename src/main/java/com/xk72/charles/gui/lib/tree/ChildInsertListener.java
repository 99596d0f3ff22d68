/*
 * Extends TreeModelListener with a childInserted callback, which HighlightModelListener uses to
 * highlight the new child.
 */
package com.xk72.charles.gui.lib.tree;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public interface ChildInsertListener extends TreeModelListener
{
    void childInserted(TreeModelEvent e);

}
