package com.xk72.charles.gui.lib.treetable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node with a name, shown in the tree column, and a value for the other columns. An array
 * value gives one column per element.
 */
public class DefaultTreeTableNode extends DefaultMutableTreeNode {
	private Object name;
	private Object value;

	public DefaultTreeTableNode() {
		this(null, null);
	}

	public DefaultTreeTableNode(Object name) {
		this(name, null);
	}

	public DefaultTreeTableNode(Object name, Object value) {
		super(name);
		this.name = name;
		this.value = value;
	}

	public Object getName() {
		return name;
	}

	public void setName(Object name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * The value shown in the given value column (1 for the first column after the tree column).
	 */
	public Object getColumnValue(int column) {
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			return column >= 1 && column <= values.length ? values[column - 1] : null;
		}
		return column == 1 ? value : null;
	}

	public boolean isEmpty() {
		return getChildCount() == 0;
	}

	public boolean contains(DefaultTreeTableNode node) {
		return isNodeChild(node);
	}

	public int indexOf(DefaultTreeTableNode node) {
		return isNodeChild(node) ? getIndex(node) : -1;
	}

	public void insertChildAfter(DefaultTreeTableNode child, DefaultTreeTableNode after) {
		insert(child, getIndex(after) + 1);
	}

	@Override
	public String toString() {
		return name != null ? name.toString() : null;
	}
}
