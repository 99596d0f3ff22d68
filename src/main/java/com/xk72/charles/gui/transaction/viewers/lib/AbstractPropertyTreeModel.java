/*
 * Presents an object graph as a three-column tree table of name, type and value. The tree model
 * methods first unwrap chains of NamedTreeNode wrappers down to the plain value underneath.
 * Subclasses supply only child lookup and child count for that unwrapped value, through
 * getChildValue and countChildren. Type and value text come from getTypeName and formatValue,
 * which subclasses may override.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;

public abstract class AbstractPropertyTreeModel extends AbstractTreeTableModel {
	public AbstractPropertyTreeModel(Object root) {
		super(root);
	}

	@Override
	public final int getColumnCount() {
		return 3;
	}

	@Override
	public final Class<?> getColumnClass(int column) {
		// Column 0 reports TreeTableModel.class so the tree table draws the tree itself there; the
		// type and value columns are plain strings.
		return (column == 0) ? TreeTableModel.class : String.class;
	}

	@Override
	public final String getColumnName(int column) {
		return (column == 0) ? "Name" : (column == 1) ? "Type" : "Value";
	}

	@Override
	public final Object getValueAt(Object node, int column) {
		if (column == 0) {
			return node;
		}
		Object nodeValue;
		nodeValue = node;
		// A tag (for Type) or extra (for Value) found on any wrapper along the chain wins over the
		// innermost value. For example, a wrapper tagged "X" around Integer 5 shows Type "X" and
		// Value "5".
		while (nodeValue != null && nodeValue instanceof NamedTreeNode) {
			if (column == 1 && ((NamedTreeNode) nodeValue).getTag() != null) {
				return ((NamedTreeNode) nodeValue).getTag();
			}
			if (column == 2 && ((NamedTreeNode) nodeValue).getExtra() != null) {
				return ((NamedTreeNode) nodeValue).getExtra();
			}
			nodeValue = ((NamedTreeNode) nodeValue).getValue();
		}
		if (nodeValue != null) {
			return (column == 1) ? getTypeName(nodeValue) : formatValue(nodeValue);
		}
		// A chain ending in null shows type "Null" and an empty value.
		return (column == 1) ? "Null" : "";
	}

	protected String getTypeName(Object value) {
		if (value instanceof Boolean) {
			return "Boolean";
		}
		if (value instanceof String) {
			return "String";
		}
		if (value instanceof Integer) {
			return "Integer";
		}
		if (value instanceof Long) {
			return "Long";
		}
		// Integer and Long are tested before Number because they are Number subclasses; any other
		// number, such as a Double, reports "Number".
		if (value instanceof Number) {
			return "Number";
		}
		if (value instanceof Date) {
			return "Date";
		}
		return value.getClass().getName();
	}

	protected Object formatValue(Object value) {
		if (value instanceof Number) {
			// NaN is returned as literal text rather than left to the formatter's locale NaN
			// symbol.
			if (value instanceof Double && ((Double) value).isNaN()) {
				return "NaN";
			}
			DecimalFormat fmt;
			// No grouping and unbounded fraction digits, so 1234.5 prints as "1234.5" rather than
			// "1,234.5"; separators follow the default locale.
			fmt = new DecimalFormat();
			fmt.setMinimumFractionDigits(0);
			fmt.setMaximumFractionDigits(Integer.MAX_VALUE);
			fmt.setMinimumIntegerDigits(1);
			fmt.setMaximumIntegerDigits(Integer.MAX_VALUE);
			fmt.setGroupingUsed(false);
			return fmt.format(value);
		}
		// Collections give null, so no value text is shown for them.
		if (value instanceof Collection) {
			return null;
		}
		return value.toString();
	}

	@Override
	public final Object getChild(Object parent, int index) {
		Object parentValue;
		parentValue = parent;
		// Unwraps every NamedTreeNode layer, so getChildValue and countChildren never receive a
		// wrapper.
		while (parentValue instanceof NamedTreeNode) {
			parentValue = ((NamedTreeNode) parentValue).getValue();
		}
		return getChildValue(parentValue, index);
	}

	protected abstract Object getChildValue(Object parentValue, int index);

	@Override
	public final int getChildCount(Object parent) {
		Object parentValue;
		parentValue = parent;
		while (parentValue instanceof NamedTreeNode) {
			parentValue = ((NamedTreeNode) parentValue).getValue();
		}
		return countChildren(parentValue);
	}

	protected abstract int countChildren(Object parentValue);

}
