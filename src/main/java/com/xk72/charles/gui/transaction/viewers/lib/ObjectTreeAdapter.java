package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;

import java.util.List;

/**
 * Tree-table model over plain objects: the nodes are the objects themselves, shown with their name
 * in the tree column, then a type and a value column. A NamedTreeNode stands for its value, and
 * lists and arrays have their elements as children. Subclasses add the object types they know.
 */
public class ObjectTreeAdapter extends AbstractTreeTableModel {
	/**
	 * The column order here must match the case numbers in getValueAt.
	 */
	private static final String[] COLUMNS = { "Name", "Type", "Value" };

	public ObjectTreeAdapter(Object root) {
		super(root);
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(Object node, int column) {
		switch (column) {
			case 0:
				// Column 0 returns the node itself so the tree column can render it.
				return node;
			case 1:
				return getTypeName(node);
			case 2:
				return getValueText(node);
			default:
				return null;
		}
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// TreeTableModel.class marks column 0 as the tree column. The other columns are plain
		// text.
		return column == 0 ? TreeTableModel.class : String.class;
	}

	protected String getTypeName(Object object) {
		if (object instanceof NamedTreeNode) {
			Object value = ((NamedTreeNode) object).getValue();
			// A NamedTreeNode with a null value shows an empty type, never "NamedTreeNode".
			return value != null ? getTypeName(value) : "";
		}
		return object != null ? object.getClass().getSimpleName() : "";
	}

	protected Object getValueText(Object object) {
		if (object instanceof NamedTreeNode) {
			Object value = ((NamedTreeNode) object).getValue();
			return value != null ? getValueText(value) : null;
		}
		if (object instanceof List || object instanceof Object[]) {
			// Lists and arrays leave the Value column blank because their elements appear as child
			// rows.
			return "";
		}
		return object;
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof NamedTreeNode) {
			// Delegates to the wrapped value. getChildCount gives 0 for a null value, so a null
			// value is never indexed.
			return getChild(((NamedTreeNode) parent).getValue(), index);
		} else if (parent instanceof List) {
			return ((List<?>) parent).get(index);
		} else if (parent instanceof Object[]) {
			return ((Object[]) parent)[index];
		}
		// Any other object is a leaf, since getChildCount reports 0 for it.
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof NamedTreeNode) {
			Object value = ((NamedTreeNode) parent).getValue();
			return value != null ? getChildCount(value) : 0;
		} else if (parent instanceof List) {
			return ((List<?>) parent).size();
		} else if (parent instanceof Object[]) {
			return ((Object[]) parent).length;
		}
		return 0;
	}
}
