/*
 * List renderer for one side of a side-by-side diff. It shows the left or the right half of each
 * DiffLine as a one-based line number and value, coloured by row type. The public colour fields
 * are also read by DiffJTreeTable, so changing them changes both views.
 */
package com.xk72.charles.gui.transaction.diff;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

public class DiffLineCellRenderer extends DefaultListCellRenderer {
	public static Color addedColor = new Color(156, 250, 158);
	public static Color addedSelectedColor = addedColor.darker();
	public static Color removedColor = new Color(249, 113, 113);
	public static Color removedSelectedColor = removedColor.darker();
	public static Color changedColor = new Color(252, 177, 109);
	public static Color changedSelectedColor = changedColor.darker();
	private final boolean left;

	public DiffLineCellRenderer(boolean left) {
		// Opaque, so the backgrounds set per row are actually painted.
		setOpaque(true);
		this.left = left;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
												  int idx,
												  boolean isSelected, boolean cellHasFocus) {
		// Values that are not DiffLines keep whatever text and colours the renderer last had.
		if (value instanceof DiffLine) {
			DiffLine dl = (DiffLine) value;
			Object o;
			int index;
			if (left) {
				o = dl.getLeftValue();
				index = dl.getLeftIndex();
			} else {
				o = dl.getRightValue();
				index = dl.getRightIndex();
			}

			if (isSelected) {
				setForeground(Color.white);
			} else {
				setForeground(Color.black);
			}
			int type = dl.getType();
			switch (type) {
				// Insert rows paint the left cell with the removed colours and the right cell with
				// the added colours; delete rows do the reverse, and change rows use the changed
				// colours on both sides.
				case 1:
					if (isSelected) {
						if (left) {
							setBackground(removedSelectedColor);
						} else {
							setBackground(addedSelectedColor);
						}
					} else {
						if (left) {
							setBackground(removedColor);
						} else {
							setBackground(addedColor);
						}
					}
					break;
				case 2:
					if (isSelected) {
						if (left) {
							setBackground(addedSelectedColor);
						} else {
							setBackground(removedSelectedColor);
						}
					} else {
						if (left) {
							setBackground(addedColor);
						} else {
							setBackground(removedColor);
						}
					}
					break;
				case 3:
					if (isSelected) {
						setBackground(changedSelectedColor);
					} else {
						setBackground(changedColor);
					}
					break;
				default:
					if (isSelected) {
						setBackground(UIManager.getColor("Table.selectionBackground"));
					} else if (index >= 0) {
						setBackground(UIManager.getColor("Table.background"));
					} else {
						setBackground(Color.lightGray);
					}
					break;
			}
			if (index >= 0) {
				setText(index + 1 + "  " + o);
			} else {
				setText(" ");
			}
		}
		return this;
	}
}
