/*
 * Renders diff tree cells like the standard tree renderer, but removes the icon from DiffHole
 * values.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;

import java.awt.Component;

import javax.swing.JTree;

public class DiffCharlesTreeCellRenderer extends CharlesTreeCellRenderer {
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
												  boolean sel,
												  boolean expanded,
												  boolean leaf, int row,
												  boolean hasFocus) {
		// The superclass sets text and icon first, so the icon can then be cleared; the same
		// component is returned for every cell.
		super.getTreeCellRendererComponent(tree, value, sel,
				expanded, leaf, row, hasFocus);
		if (value instanceof DiffHole) {
			setIcon(null);
		}
		return this;
	}
}
