/*
 * Runnable that, when run, expands one stored tree path in the tree of its owner's editor.
 */
package com.xk72.charles.gui.transaction.editors.json;

import javax.swing.tree.TreePath;

final class ExpandPathTask implements Runnable {
    private TreePath path;
    private ExpandInsertedNodesListener owner;

    ExpandPathTask(ExpandInsertedNodesListener owner, TreePath path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public final void run() {
        owner.editor.treeTable.getTree().expandPath(path);
    }
}
