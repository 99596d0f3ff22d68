/*
 * Renders session tree cells with the base renderer's text and state, then sets an icon chosen for
 * the model node. A DefaultMutableTreeNode is first unwrapped to its user object, so node-backed
 * trees get icons too. When the value isn't a ModelNode, or IconManager gives no icon name, the
 * base renderer's icon stays.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.IconManager;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class SessionTreeCellRenderer extends CharlesTreeCellRenderer {
    public Component getTreeCellRendererComponent(JTree jTree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(jTree, value, selected, expanded, leaf, row, hasFocus);

        if (value instanceof DefaultMutableTreeNode) {
            value = ((DefaultMutableTreeNode) value).getUserObject();
        }
        if (value instanceof ModelNode) {
            String iconName;
            if ((iconName = IconManager.nodeIcon((ModelNode) value)) != null) {
                setIcon(IconLoader.getIcon(iconName, "tree"));
            }
        }

        return this;
    }
}
