/*
 * A tree table node backed by a BeanProperty, taking its label and value from that property.
 * writeValue sends the value to the bean's setter through the property, then copies the re-read
 * value into the node, so the node shows what the bean actually holds.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.transaction.editors.EditorException;

public class PropertyTreeTableNode extends DefaultTreeTableNode {
	private final BeanProperty propertyHelper;

	public PropertyTreeTableNode(BeanProperty propertyHelper) {
		super(propertyHelper.getLabel(), propertyHelper.getValue());
		this.propertyHelper = propertyHelper;
	}

	public PropertyTreeTableNode(String label, Object bean, String propertyName) {
		this(new BeanProperty(label, bean, propertyName));
	}

	private void refreshValue() {
		this.setValue(this.propertyHelper.getValue());
	}

	public void writeValue(Object value) throws EditorException {
		this.propertyHelper.setValue(value);
		this.setValue(this.propertyHelper.getValue());
	}

}
