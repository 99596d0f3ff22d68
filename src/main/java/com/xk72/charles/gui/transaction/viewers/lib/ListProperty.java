/*
 * Exposes one slot of a list as an editable named tree node. Writes go straight into the list, and
 * the node then re-reads the slot.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.util.List;

public final class ListProperty extends NamedTreeNode implements Property {
	private final List<Object> list;
	private final int index;
	private Class<?> type;

	public ListProperty(String label, List<Object> list, int index) {
		super(label, list.get(index));
		this.list = list;
		// The index is fixed at construction, so removing earlier elements from the list shifts
		// which item this node reads and writes.
		this.index = index;
		// The type starts as the runtime class of the initial element, or null for a null element;
		// setType can replace it.
		this.type = (this.getValue() != null) ? this.getValue().getClass() : null;
	}

	private void refresh() {
		this.setValue2(this.list.get(this.index));
	}

	@Override
	public final void setValue(Object newValue) {
		this.list.set(this.index, newValue);
		this.setValue2(this.list.get(this.index));
	}

	@Override
	public final Class<?> getType() {
		return this.type;
	}

	@Override
	public final boolean isEditable() {
		return true;
	}

	@Override
	public final void setType(Class<?> type2) {
		this.type = type2;
	}

}
