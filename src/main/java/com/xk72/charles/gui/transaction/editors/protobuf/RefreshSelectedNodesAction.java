/*
 * An action that rebuilds the children of every message node selected in the editor's tree table.
 * It reads the selection when the action fires and skips entry and other node types.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

class RefreshSelectedNodesAction extends AbstractAction {
    final ProtocolBuffersTreeBodyEditor editor;

    RefreshSelectedNodesAction(ProtocolBuffersTreeBodyEditor editor) {
        super();
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // getSelectionPaths returns null when nothing is selected, and in that case the action
        // does nothing.
        TreePath[] selectionPaths = this.editor.treeTable.getTree().getSelectionPaths();
        if (selectionPaths != null) {
            TreePath[] paths = selectionPaths;
            int length = selectionPaths.length;
            for (int i = 0; i < length; i++) {
                TreePath path = paths[i];
                // Only message nodes have children to rebuild; other nodes are skipped.
                Object node = path.getLastPathComponent();
                if (node instanceof ProtobufFieldNode) {
                    ((ProtobufFieldNode) node).refreshChildren();
                }
            }
        }
    }
}
